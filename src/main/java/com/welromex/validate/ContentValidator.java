package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The base class of the validators for the content of one element.
 */

public abstract class ContentValidator extends ValidatingFilter {

    public static ContentValidator makeValidator(ElementDecl decl, SchemaType type,
                                                 PipelineConfiguration pipe, Receiver next) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public static ContentValidator makeValidator(int nameCode, int locationId, SchemaType type, int validationMode,
                                                 PipelineConfiguration pipe, Receiver next) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        throw new UnsupportedOperationException();
    }

    public void setXSIType(SchemaType type) {
        throw new UnsupportedOperationException();
    }

    public abstract ContentValidator getChildValidator() throws XPathException;

    public abstract SchemaType getSchemaType();

    public int getAnnotation() {
        throw new UnsupportedOperationException();
    }

    public void setAnnotation(int annotation) {
        throw new UnsupportedOperationException();
    }

    public ElementDecl getElementDeclaration() {
        throw new UnsupportedOperationException();
    }

    public void setContainingElement(int nameCode, int locationId) {
        throw new UnsupportedOperationException();
    }

    public String getContainingElementName() {
        throw new UnsupportedOperationException();
    }

    public int getContainingElementLocationId() {
        throw new UnsupportedOperationException();
    }

    public boolean isNil() {
        throw new UnsupportedOperationException();
    }
}
