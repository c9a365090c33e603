package com.welromex.extra;

import com.welromex.schema.Selection;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Copies the nodes of a document that a selection matches, reading the document as a stream.
 */

public class StreamingCopy extends Expression {

    public StreamingCopy(Expression document, Selection selection, Expression filter) {
        throw new UnsupportedOperationException();
    }

    public ItemType getItemType(TypeHierarchy th) {
        throw new UnsupportedOperationException();
    }

    protected int computeCardinality() {
        throw new UnsupportedOperationException();
    }

    public Expression copy() {
        throw new UnsupportedOperationException();
    }

    public void explain(ExpressionPresenter out) {
        throw new UnsupportedOperationException();
    }
}
