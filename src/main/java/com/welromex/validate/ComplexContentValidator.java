package com.welromex.validate;

import com.welromex.schema.UserComplexType;

import net.sf.saxon.type.SchemaType;

/**
 * Validates the content of an element whose type has complex content.
 */

public class ComplexContentValidator extends AttributeValidator {

    public ContentValidator getChildValidator() {
        throw new UnsupportedOperationException();
    }

    public SchemaType getSchemaType() {
        throw new UnsupportedOperationException();
    }

    public void setSchemaType(UserComplexType type) {
        throw new UnsupportedOperationException();
    }
}
