package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * The whiteSpace facet: preserve, replace or collapse. It constrains no value; it says how the
 * lexical value is normalized before validation.
 */

public class WhitespaceFacet extends Facet {

    public String getName() {
        return "whiteSpace";
    }

    /**
     * Get the action as a Whitespace constant, or -1 if the value is not a known keyword
     */

    public int getWhitespaceAction() {
        if ("preserve".equals(value)) {
            return Whitespace.PRESERVE;
        } else if ("replace".equals(value)) {
            return Whitespace.REPLACE;
        } else if ("collapse".equals(value)) {
            return Whitespace.COLLAPSE;
        }
        return -1;
    }

    /**
     * A restriction may normalize more than its base, never less (the constants are in that order)
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        if (getWhitespaceAction() < 0) {
            throw new SchemaException("The whiteSpace facet must be preserve, replace or collapse");
        }
        if (getWhitespaceAction() < base.getWhitespaceAction(type.getConfiguration().getTypeHierarchy())) {
            throw new SchemaException("The whiteSpace facet " + value +
                    " normalizes less than the whiteSpace facet of the base type");
        }
    }
}
