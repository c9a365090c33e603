package com.welromex.ptree;

import net.sf.saxon.event.Emitter;
import net.sf.saxon.trans.XPathException;

/**
 * An emitter that writes the tree it receives to a file in the persistent-tree format.
 */

public class PTreeEmitter extends Emitter {

    public void open() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void startDocument(int properties) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void endDocument() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void startContent() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void endElement() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void close() throws XPathException {
        throw new UnsupportedOperationException();
    }
}
