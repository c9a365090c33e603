package com.welromex.schema;

import net.sf.saxon.om.NamePool;

/**
 * A restricted path expression, as used in xs:selector and xs:field, that can be matched
 * against a stream of events.
 */

public interface Selection {

    boolean matches(int[] path, int length, int attribute, NamePool pool);
}
