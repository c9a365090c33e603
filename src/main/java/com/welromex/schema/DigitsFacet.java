package com.welromex.schema;

import java.math.BigDecimal;
import java.util.Iterator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;

/**
 * The totalDigits and fractionDigits facets of decimal types.
 */

public class DigitsFacet extends Facet {

    private String name;
    private int digits;

    public DigitsFacet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
        try {
            digits = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            digits = -1;
        }
    }

    public boolean testAtomicValue(AtomicValue v) {
        if (!(v instanceof NumericValue)) {
            return true;
        }
        try {
            // trailing zeros of the fraction are not significant: 1.50 has one fraction digit
            BigDecimal d = ((NumericValue)v).getDecimalValue().stripTrailingZeros();
            int scale = d.scale();
            if (name.equals("fractionDigits")) {
                return Math.max(scale, 0) <= digits;
            }
            // a negative scale stands for trailing zeros of the integer part, which count
            return (scale < 0 ? d.precision() - scale : d.precision()) <= digits;
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * The value must be an integer (positive for totalDigits) no greater than the base type's
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        if (digits < (name.equals("totalDigits") ? 1 : 0)) {
            throw new SchemaException("Invalid value " + value + " for the " + name + " facet");
        }
        for (Iterator it = getInheritedFacets(base).iterator(); it.hasNext();) {
            Facet f = (Facet)it.next();
            if (f instanceof DigitsFacet && f.getName().equals(name) && ((DigitsFacet)f).digits < digits) {
                throw new SchemaException("The " + name + " facet (" + digits +
                        ") exceeds that of the base type (" + f.getValue() + ")");
            }
        }
    }
}
