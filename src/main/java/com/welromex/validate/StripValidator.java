package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * Removes type annotations (validation="strip"): every element passed on is xs:untyped, every
 * attribute xs:untypedAtomic. It serves as the validator of one element and its subtree, and as a
 * filter over a whole document.
 */

public class StripValidator extends ContentValidator {

    public StripValidator() {
        setAnnotation(StandardNames.XS_UNTYPED);
        // a child needs no validator of its own: this one strips the whole subtree
        childValidator = this;
    }

    public SchemaType getSchemaType() {
        return Untyped.getInstance();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, StandardNames.XS_UNTYPED, locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        nextReceiver.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, locationId, properties);
    }
}
