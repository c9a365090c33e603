package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;

/**
 * A general comparison (=) between two sequences that may each hold many items.
 */

public class GeneralComparisonSA extends GeneralComparison {

    public GeneralComparisonSA(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }
}
