package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;

/**
 * The use of an attribute declaration in a complex type or attribute group.
 */

public class AttributeUse {

    public boolean isProhibited() {
        throw new UnsupportedOperationException();
    }

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public AttributeDecl getAttributeDeclaration() {
        throw new UnsupportedOperationException();
    }

    public SchemaComponent getTarget() {
        throw new UnsupportedOperationException();
    }

    public boolean isRequired() {
        throw new UnsupportedOperationException();
    }

    public String getDefaultValue() {
        throw new UnsupportedOperationException();
    }

    public String getFixedValue() {
        throw new UnsupportedOperationException();
    }
}
