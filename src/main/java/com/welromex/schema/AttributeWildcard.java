/*
 * Wraps a Wildcard so that an attribute group can hold it and replace it as one value.
 */
package com.welromex.schema;

/**
 * An attribute wildcard (xs:anyAttribute).
 */

public class AttributeWildcard {

    private Wildcard wildcard;

    public AttributeWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }
}
