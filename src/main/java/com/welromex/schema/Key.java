package com.welromex.schema;

/**
 * An identity constraint defined with xs:key.
 */

public class Key extends IdentityConstraint {
}
