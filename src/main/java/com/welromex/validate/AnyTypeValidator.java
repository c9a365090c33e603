package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * Validates the content of an element of type xs:anyType. Its attribute and element wildcards are
 * lax: children and attributes that have a global declaration are validated against it, the rest
 * pass unchecked. With skip set (a skip wildcard, or content below an invalid child) nothing
 * below the element is validated.
 */

public class AnyTypeValidator extends ContentValidator {

    private boolean skip = false;

    public AnyTypeValidator() {
        setAnnotation(StandardNames.XS_ANY_TYPE);
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (!isXSI(nameCode)) {
            typeCode = checkAttribute(nameCode, value, locationId, null, (skip ? "skip" : "lax"));
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        startChild(null, (skip ? "skip" : "lax"), nameCode, locationId, properties);
    }
}
