package com.welromex.sdoc;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import com.welromex.schema.Selection;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

/**
 * Parses the restricted XPath of xs:selector and xs:field into Selections.
 */

public class SelectionParser {

    public static Selection makePathSelection(Expression exp, boolean isField) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public static Selection parse(String xpath, NamespaceResolver resolver, NamePool pool, boolean isField) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
