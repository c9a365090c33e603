package com.welromex.schema;

/**
 * A term in a content model: an element declaration, a model group or a wildcard.
 */

public interface Term {
}
