package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * Drops whitespace-only text in element-only content: in elements whose type annotation is a
 * complex type with complex content that is not mixed.
 */

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * elementOnly[d] says whether the open element at depth d has element-only content
     */
    private boolean[] elementOnly = new boolean[20];
    private int depth = 0;

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (++depth == elementOnly.length) {
            boolean[] b = new boolean[depth * 2];
            System.arraycopy(elementOnly, 0, b, 0, depth);
            elementOnly = b;
        }
        SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        elementOnly[depth] = type instanceof ComplexType && ((ComplexType)type).isComplexContent() &&
                !((ComplexType)type).isMixedContent();
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        depth--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (!(elementOnly[depth] && Whitespace.isWhite(chars))) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }
}
