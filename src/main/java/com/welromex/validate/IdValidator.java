package com.welromex.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Checks that ID values are unique and that every IDREF matches an ID. Attributes and elements
 * are recognised by their type annotations: types derived from xs:ID, xs:IDREF or xs:IDREFS.
 * References are resolved when the outermost element ends.
 */

public class IdValidator extends ValidatingFilter {

    private ConstraintChecker checker;
    private HashSet ids = new HashSet(100);
    /**
     * The IDREF values seen, with a prepared error (carrying the location) for each in case it is unmatched
     */
    private List idrefs = new ArrayList();
    private List idrefErrors = new ArrayList();
    private int depth = 0;
    /**
     * The kind (ID, IDREF, IDREFS fingerprint, else 0) of the element just started, whose simple
     * content is collected in text
     */
    private int elementKind = 0;
    private int elementLocationId;
    private FastStringBuffer text = new FastStringBuffer(20);

    /**
     * Errors are also recorded on the constraint checker, which the validation stack consults
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        this.checker = checker;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        depth++;
        elementKind = idKind(typeCode);
        elementLocationId = locationId;
        text.setLength(0);
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        register(idKind(typeCode), value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (elementKind != 0) {
            text.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        register(elementKind, text, elementLocationId);
        elementKind = 0;
        if (--depth == 0) {
            for (int i = 0; i < idrefs.size(); i++) {
                if (!ids.contains(idrefs.get(i))) {
                    reportValidationError((ValidationException)idrefErrors.get(i), true, 0);
                }
            }
            idrefs.clear();
            idrefErrors.clear();
        }
        nextReceiver.endElement();
    }

    public void reportValidationError(ValidationException err, boolean recoverable, int locationId)
            throws XPathException {
        if (checker != null) {
            checker.setInvalid(true);
        }
        super.reportValidationError(err, recoverable, locationId);
    }

    private void register(int kind, CharSequence value, int locationId) throws XPathException {
        if (kind == StandardNames.XS_ID) {
            String id = Whitespace.trim(value);
            if (!ids.add(id)) {
                ValidationException err = new ValidationException("Duplicate ID value " + Err.wrap(id, Err.VALUE));
                err.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(err, true, locationId);
            }
        } else if (kind != 0) {
            StringTokenizer st = new StringTokenizer(value.toString(), " \t\n\r");
            while (st.hasMoreTokens()) {
                String ref = st.nextToken();
                ValidationException err = new ValidationException(
                        "There is no ID value matching the IDREF " + Err.wrap(ref, Err.VALUE), locate(locationId));
                err.setConstraintReference(1, "cvc-id", "1");
                idrefs.add(ref);
                idrefErrors.add(err);
            }
        }
    }

    /**
     * Find whether a type annotation is, or is derived from, xs:ID, xs:IDREF or xs:IDREFS
     * @return the fingerprint of that built-in type, or 0
     */

    private int idKind(int typeCode) {
        SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        while (type != null) {
            int fp = type.getFingerprint();
            if (fp == StandardNames.XS_ID || fp == StandardNames.XS_IDREF || fp == StandardNames.XS_IDREFS) {
                return fp;
            }
            type = type.getBaseType();
        }
        return 0;
    }
}
