package com.welromex.schema;

import net.sf.saxon.om.NamePool;

/**
 * A restricted path expression, as used in xs:selector and xs:field, that can be matched
 * against a stream of events.
 */

public interface Selection {

    /**
     * Test whether the selection matches a node, knowing only the names on the path to it.
     *
     * @param path      the fingerprints of the elements from a child of the context node down to
     *                  the node tested
     * @param length    the number of entries of path that are used
     * @param attribute the fingerprint of an attribute of the last element, or -1 to test the
     *                  element itself (length 0 and attribute -1 is the context node)
     * @param pool      the name pool holding the fingerprints
     * @return true if the node is selected
     */

    boolean matches(int[] path, int length, int attribute, NamePool pool);
}
