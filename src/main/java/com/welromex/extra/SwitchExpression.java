package com.welromex.extra;

import java.util.HashMap;

import net.sf.saxon.sort.StringCollator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Chooses one of several actions by the value of a subject expression.
 */

public class SwitchExpression extends Expression {

    public SwitchExpression(Expression subject, HashMap cases, Expression defaultAction, StringCollator collator) {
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
