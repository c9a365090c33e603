/*
 * Integer codes for the symbol spaces that schema components are named in, each mapped to a
 * display name by its offset from ELEMENT.
 */
package com.welromex.schema;

/**
 * The symbol spaces in which schema components are named.
 */

public class SymbolSpace {

    public static final int ELEMENT = 801;
    public static final int ATTRIBUTE = 802;
    public static final int TYPE = 803;
    public static final int GROUP = 804;
    public static final int ATTRIBUTE_GROUP = 805;
    public static final int NOTATION = 806;
    public static final int IDENTITY_CONSTRAINT = 807;

    private static final String[] NAMES = {"element", "attribute", "type", "group",
            "attributeGroup", "notation", "identity constraint"};

    public static String getSymbolSpaceName(int symbolSpace) {
        // The index is the code minus ELEMENT, so TYPE (803) gives "type"; a code outside 801 to
        // 807 throws an index exception.
        return NAMES[symbolSpace - ELEMENT];
    }
}
