package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A simple type definition under construction; once fixed up it gives the UserSimpleType.
 */

public class SimpleTypeDefinition extends UserSimpleType {

    public SimpleTypeDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public UserSimpleType getSimpleType() {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void setItemTypeReference(TypeReference ref) {
        throw new UnsupportedOperationException();
    }

    public void addMemberTypeReference(TypeReference ref) {
        throw new UnsupportedOperationException();
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException();
    }

    public net.sf.saxon.type.ValidationFailure validateContent(java.lang.CharSequence p0, net.sf.saxon.om.NamespaceResolver p1, net.sf.saxon.om.NameChecker p2) {
        throw new UnsupportedOperationException();
    }

    public net.sf.saxon.om.SequenceIterator getTypedValue(java.lang.CharSequence p0, net.sf.saxon.om.NamespaceResolver p1, net.sf.saxon.om.NameChecker p2) throws net.sf.saxon.type.ValidationException {
        throw new UnsupportedOperationException();
    }

    public boolean isBuiltInType() {
        throw new UnsupportedOperationException();
    }

    public net.sf.saxon.type.AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException();
    }

    public boolean isListType() {
        throw new UnsupportedOperationException();
    }

    public boolean isAtomicType() {
        throw new UnsupportedOperationException();
    }
}
