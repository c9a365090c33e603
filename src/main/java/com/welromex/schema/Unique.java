package com.welromex.schema;

/**
 * An identity constraint defined with xs:unique.
 */

public class Unique extends IdentityConstraint {
}
