package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;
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

    public AttributeUse(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void setAttributeDeclaration(AttributeDecl decl) {
        throw new UnsupportedOperationException();
    }

    public void setReference(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public void setRequired(boolean required) {
        throw new UnsupportedOperationException();
    }

    public void setProhibited(boolean prohibited) {
        throw new UnsupportedOperationException();
    }

    public void setDefaultValue(String value) {
        throw new UnsupportedOperationException();
    }

    public void setFixedValue(String value) {
        throw new UnsupportedOperationException();
    }
}
