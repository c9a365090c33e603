package com.welromex.schema;

/**
 * The pattern facet: the lexical form must match a regular expression in the XSD dialect.
 */

public class PatternFacet extends Facet {

    public String getName() {
        return "pattern";
    }
}
