package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;

/**
 * Finds the nodes selected by a path expression in a document, so that a key can index them.
 */

public class PathFinder implements PatternFinder {

    private Expression path;

    public PathFinder(Expression path) {
        this.path = path;
    }

    /**
     * Evaluate the path with the document node as the context item.
     */

    public SequenceIterator selectNodes(DocumentInfo doc, XPathContext context) throws XPathException {
        XPathContext c = context.newMinorContext();
        UnfailingIterator focus = SingletonIterator.makeIterator(doc);
        focus.next();
        c.setCurrentIterator(focus);
        return path.iterate(c);
    }
}
