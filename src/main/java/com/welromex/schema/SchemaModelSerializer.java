package com.welromex.schema;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * Writes the component model of a compiled schema as XML events to a Receiver.
 */

public class SchemaModelSerializer {

    public void startElement(String name) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void emitAttribute(String name, String value) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void endElement() throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public String getId(SchemaComponent component, boolean isDefinition) {
        throw new UnsupportedOperationException();
    }

    public String getTypeLink(SchemaType type) {
        throw new UnsupportedOperationException();
    }
}
