package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * A constraining facet of a simple type. A facet that does not constrain a particular kind of
 * value accepts it.
 */

public abstract class Facet {

    protected String value;
    private boolean fixed = false;

    /**
     * Make the facet for an XSD facet element, given its local name
     * @param localName the local name of the facet element, for example "maxInclusive"
     * @return the new facet, or null for enumeration or an unknown name
     */

    public static Facet makeFacet(String localName) {
        if (localName.equals("pattern")) {
            return new PatternFacet();
        } else if (localName.equals("whiteSpace")) {
            return new WhitespaceFacet();
        } else if (localName.equals("length") || localName.endsWith("Length")) {
            return new LengthFacet(localName);
        } else if (localName.endsWith("Digits")) {
            return new DigitsFacet(localName);
        } else if (localName.startsWith("min") || localName.startsWith("max")) {
            return new ValueRangeFacet(localName);
        }
        return null;
    }

    public abstract String getName();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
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

    /**
     * Get the facets that constrain a base type: its own and those of its user-defined ancestors
     */

    static List getInheritedFacets(SchemaType base) {
        List list = new ArrayList();
        while (base instanceof UserSimpleType) {
            for (Iterator it = ((UserSimpleType)base).getFacets(); it.hasNext();) {
                list.add(it.next());
            }
            base = base.getBaseType();
        }
        return list;
    }
}
