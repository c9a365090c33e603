package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An attribute declaration, global or local.
 */

public class AttributeDecl extends SchemaStructure implements UserSchemaComponent, SchemaDeclaration {

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameDeclaration(AttributeDecl other) {
        throw new UnsupportedOperationException();
    }

    public SchemaType getType() {
        throw new UnsupportedOperationException();
    }

    public SimpleType getSimpleType() {
        throw new UnsupportedOperationException();
    }

    public NodeTest makeSchemaNodeTest() {
        throw new UnsupportedOperationException();
    }

    public boolean isNillable() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public AttributeDecl(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void setNameCode(int nameCode) {
        throw new UnsupportedOperationException();
    }

    public void setTypeReference(TypeReference ref) {
        throw new UnsupportedOperationException();
    }

    public void setDefaultValue(String value) {
        throw new UnsupportedOperationException();
    }

    public void setFixedValue(String value) {
        throw new UnsupportedOperationException();
    }

    public void setGlobal(boolean global) {
        throw new UnsupportedOperationException();
    }
}
