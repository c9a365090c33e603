package com.welromex.schema;

import java.util.Iterator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * The length, minLength and maxLength facets. The length is counted in characters for strings,
 * in octets for binary values, and in items for lists.
 */

public class LengthFacet extends Facet {

    private String name;
    private int length;

    public LengthFacet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
        try {
            length = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            length = -1;
        }
    }

    public boolean testLength(int n) {
        if (name.equals("length")) {
            return n == length;
        } else if (name.equals("minLength")) {
            return n >= length;
        } else {
            return n <= length;
        }
    }

    public boolean testAtomicValue(AtomicValue v) {
        if (v instanceof QualifiedNameValue) {
            // the length of a QName or NOTATION is not defined, so it always conforms
            return true;
        } else if (v instanceof HexBinaryValue) {
            return testLength(((HexBinaryValue)v).getLengthInOctets());
        } else if (v instanceof Base64BinaryValue) {
            return testLength(((Base64BinaryValue)v).getLengthInOctets());
        }
        return testLength(StringValue.getStringLength(v.getStringValueCS()));
    }

    /**
     * The value must be a non-negative integer that the base type's length facets also allow
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        if (length < 0) {
            throw new SchemaException("The value of the " + name + " facet must be a non-negative integer");
        }
        for (Iterator it = getInheritedFacets(base).iterator(); it.hasNext();) {
            Facet f = (Facet)it.next();
            if (f instanceof LengthFacet && !f.testLength(length)) {
                throw new SchemaException("The " + name + " facet (" + length +
                        ") is not a valid restriction of the " + f.getName() + " facet (" + f.getValue() +
                        ") of the base type");
            }
        }
    }
}
