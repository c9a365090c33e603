package com.welromex.validate;

import net.sf.saxon.type.SchemaType;

/**
 * A content validator (AnyTypeValidator).
 */

public class AnyTypeValidator extends ContentValidator {

    public ContentValidator getChildValidator() {
        throw new UnsupportedOperationException();
    }

    public SchemaType getSchemaType() {
        throw new UnsupportedOperationException();
    }
}
