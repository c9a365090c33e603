package com.welromex.schema;

/**
 * A model group defined with xs:choice.
 */

public class ChoiceModelGroup extends ModelGroup {
}
