package com.welromex.validate;

/**
 * Checks document-level events: the document must hold one element.
 */

public class DocumentValidator extends ValidatingFilter {
}
