package com.welromex.schema;

import java.util.Iterator;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * The minInclusive, maxInclusive, minExclusive and maxExclusive facets: a bound on an ordered
 * value space. The bound is typed against the base type when the facet is checked.
 */

public class ValueRangeFacet extends Facet {

    private String name;
    private AtomicValue bound;

    public ValueRangeFacet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
        bound = null;
    }

    public boolean testAtomicValue(AtomicValue v) {
        if (bound == null) {
            return true;
        }
        int c = v.getSchemaComparable().compareTo(bound.getSchemaComparable());
        if (c == Value.INDETERMINATE_ORDERING) {
            // for example a date without timezone compared with one that has a timezone
            return false;
        }
        boolean inclusive = name.endsWith("Inclusive");
        return name.startsWith("min") ? (c > 0 || (inclusive && c == 0)) : (c < 0 || (inclusive && c == 0));
    }

    /**
     * Type the bound as a value of the base's built-in type, and check that the base type's bounds allow it
     * (equality is allowed against a bound of the same kind)
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        try {
            // typed by the built-in base: the base's own bounds are checked below, where a bound
            // equal to the base's exclusive bound of the same kind is allowed
            SimpleType builtIn = (base.isBuiltInType() ? base : (SimpleType)base.getBuiltInBaseType());
            SequenceIterator iter = builtIn.getTypedValue(value, null, type.getConfiguration().getNameChecker());
            bound = (AtomicValue)iter.next();
        } catch (XPathException e) {
            throw new SchemaException("The value " + value + " of the " + name +
                    " facet is not valid for the base type: " + e.getMessage());
        }
        for (Iterator it = getInheritedFacets(base).iterator(); it.hasNext();) {
            Facet f = (Facet)it.next();
            if (f instanceof ValueRangeFacet && !f.testAtomicValue(bound) &&
                    !(f.getName().equals(name) && bound.getSchemaComparable().compareTo(
                            ((ValueRangeFacet)f).bound.getSchemaComparable()) == 0)) {
                throw new SchemaException("The " + name + " facet (" + value +
                        ") is not a valid restriction of the " + f.getName() + " facet (" + f.getValue() +
                        ") of the base type");
            }
        }
    }
}
