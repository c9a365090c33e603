package com.welromex.schema;

/**
 * A model group defined with xs:all.
 */

public class AllModelGroup extends ModelGroup {
}
