package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * A materialized sequence that keeps an index of its items by the value of a use expression.
 */

public class IndexedValue extends Value {

    public IndexedValue(SequenceIterator iterator) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public SequenceIterator iterate() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public SequenceIterator findItems(Expression use, SequenceIterator soughtValues, boolean convertUntypedToOther,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
