package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * The xs:schema element of a schema document.
 */

public class XSDSchema extends SchemaElement {

    public void processAllAttributes() throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public int getErrorCount() {
        throw new UnsupportedOperationException();
    }
}
