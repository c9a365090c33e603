package com.welromex.schema;

/**
 * An identity constraint defined with xs:keyref.
 */

public class KeyRef extends IdentityConstraint {

    public IdentityConstraint getReferencedConstraint() {
        throw new UnsupportedOperationException();
    }
}
