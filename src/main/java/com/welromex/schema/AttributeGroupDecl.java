package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An attribute group: a named xs:attributeGroup, or the attributes of a complex type.
 */

public class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent {

    public AttributeGroupDecl(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public void addAttributeUse(AttributeUse use) {
        throw new UnsupportedOperationException();
    }

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        throw new UnsupportedOperationException();
    }

    public Iterator getAttributeUses() {
        throw new UnsupportedOperationException();
    }

    public AttributeUse getAttributeUse(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        throw new UnsupportedOperationException();
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public void setNameCode(int nameCode) {
        throw new UnsupportedOperationException();
    }
}
