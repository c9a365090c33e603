package com.welromex.schema;

/**
 * A restricted path expression, as used in xs:selector and xs:field, that can be matched
 * against a stream of events.
 */

public interface Selection {
}
