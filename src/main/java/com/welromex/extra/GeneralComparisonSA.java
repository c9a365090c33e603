/*
 * Builds an IndexedValue.Index over the right operand, keyed by position, then probes it with each
 * left item until a probe finds a match. The right operand is read in full before the left is
 * touched, and the left is read only as far as its first hit.
 */
package com.welromex.extra;

import java.util.BitSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * A general comparison (=) between two sequences that may each hold many items. It gives the
 * answers of GeneralComparison, but hashes the values of the second operand instead of
 * comparing every pair.
 */

public class GeneralComparisonSA extends GeneralComparison {

    public GeneralComparisonSA(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    public Expression copy() {
        // The operands are copied, while comparer and singletonOperator are carried over by
        // reference.
        GeneralComparisonSA gc = new GeneralComparisonSA(operand0.copy(), operator, operand1.copy());
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        return gc;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        IndexedValue.Index index = new IndexedValue.Index(comparer.provideContext(context), convertsUntypedToOther());
        SequenceIterator right = operand1.iterate(context);
        int n = 0;
        for (Item value; (value = right.next()) != null; ) {
            index.add((AtomicValue) value, n++);
        }
        // With an empty right operand nothing can match, so the left operand is never evaluated.
        if (n == 0) {
            return false;
        }
        BitSet hits = new BitSet(n);
        SequenceIterator left = operand0.iterate(context);
        for (Item value; (value = left.next()) != null; ) {
            index.find((AtomicValue) value, hits, context);
            // hits holds the matching right-hand positions; any set bit means some pair compares
            // equal, so the left iterator is closed early.
            if (!hits.isEmpty()) {
                left.close();
                return true;
            }
        }
        return false;
    }
}
