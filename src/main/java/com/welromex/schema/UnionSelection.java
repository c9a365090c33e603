package com.welromex.schema;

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
}
