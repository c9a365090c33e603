package com.welromex.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * A constraining facet of a simple type. A facet that does not constrain a particular kind of
 * value accepts it.
 */

public abstract class Facet {

    protected String value;

    public abstract String getName();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean testLength(int length) {
        return true;
    }

    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    public boolean appliesToWholeList() {
        return false;
    }

    public boolean testListValue(Value value) {
        return true;
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        serializer.emitAttribute("value", getValue());
        serializer.endElement();
    }

    public static Facet makeFacet(String localName) {
        throw new UnsupportedOperationException();
    }

    public void setFixed(boolean fixed) {
        throw new UnsupportedOperationException();
    }
}
