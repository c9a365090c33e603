package com.welromex.validate;

import net.sf.saxon.type.SchemaType;

/**
 * Validates the content of an element whose type has simple content.
 */

public class SimpleContentValidator extends AttributeValidator {

    public ContentValidator getChildValidator() {
        throw new UnsupportedOperationException();
    }

    public SchemaType getSchemaType() {
        throw new UnsupportedOperationException();
    }

    public void setSchemaType(SchemaType type) {
        throw new UnsupportedOperationException();
    }
}
