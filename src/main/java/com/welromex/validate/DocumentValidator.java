/*
 * Enforces document-level rules on the event stream. A depth counter tracks nesting so that only
 * top-level elements are counted and text is checked only at depth zero. The element count is
 * tested at endDocument. Every event is forwarded unchanged, and each breach is reported as
 * non-recoverable with constraint cvc-elt clause 1.
 */
package com.welromex.validate;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Checks document-level events: the document must hold exactly one element, and no text
 * outside it.
 */

public class DocumentValidator extends ValidatingFilter {

    private int depth = 0;
    private int elements = 0;

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // depth++ tests the old depth, so only elements opening at depth zero increment the count.
        // For example, a second root element arrives at depth 0, the count becomes 2, and the
        // check fails.
        if (depth++ == 0 && ++elements > 1) {
            fail("A document must contain exactly one element: found a second top-level element", locationId);
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        depth--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (depth == 0 && !Whitespace.isWhite(chars)) {
            fail("A document must not contain text outside its element", locationId);
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endDocument() throws XPathException {
        if (elements == 0) {
            fail("A document must contain exactly one element: none found", 0);
        }
        nextReceiver.endDocument();
    }

    private void fail(String message, int locationId) throws XPathException {
        ValidationException err = new ValidationException(message);
        err.setConstraintReference(1, "cvc-elt", "1");
        reportValidationError(err, false, locationId);
    }
}
