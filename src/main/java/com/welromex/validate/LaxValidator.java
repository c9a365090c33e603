package com.welromex.validate;

/**
 * Validates an element that has no declaration, under lax validation: like xs:anyType content,
 * its children and attributes are validated where they have global declarations, and passed on
 * unchecked otherwise.
 */

public class LaxValidator extends AnyTypeValidator {
}
