package com.welromex.schema;

import net.sf.saxon.om.NamePool;
/**
 * The union of two selections.
 */

public class UnionSelection implements Selection {

    private Selection first;
    private Selection second;

    public UnionSelection(Selection first, Selection second) {
        this.first = first;
        this.second = second;
    }

    public boolean matches(int[] path, int length, int attribute, NamePool pool) {
        throw new UnsupportedOperationException();
    }
}
