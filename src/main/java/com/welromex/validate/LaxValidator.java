package com.welromex.validate;

import net.sf.saxon.type.SchemaType;

/**
 * A content validator (LaxValidator).
 */

public class LaxValidator extends ContentValidator {

    public ContentValidator getChildValidator() {
        throw new UnsupportedOperationException();
    }

    public SchemaType getSchemaType() {
        throw new UnsupportedOperationException();
    }
}
