package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * The pattern facet: the lexical form must match a regular expression in the XSD dialect.
 */

public class PatternFacet extends Facet {

    private RegularExpression regex;

    public String getName() {
        return "pattern";
    }

    public void setValue(String value) {
        this.value = value;
        regex = null;
    }

    /**
     * Compile the regular expression, which checks its syntax
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        try {
            getRegularExpression();
        } catch (XPathException e) {
            throw new SchemaException("Invalid regular expression " + value + " in pattern facet: " + e.getMessage());
        }
    }

    private RegularExpression getRegularExpression() throws XPathException {
        if (regex == null) {
            regex = new JRegularExpression(value, Configuration.XML10, RegularExpression.XML_SCHEMA_SYNTAX, 0);
        }
        return regex;
    }

    /**
     * Test the string value, which the caller gives in its lexical form: the regular expression
     * must match the whole of it (XSD patterns are implicitly anchored)
     */

    public boolean testAtomicValue(AtomicValue value) {
        try {
            return getRegularExpression().matches(value.getStringValueCS());
        } catch (XPathException e) {
            return false;
        }
    }
}
