package com.welromex.schema;

/**
 * A reference to a named attribute group from a complex type or another attribute group.
 */

public class AttributeGroupReference {
}
