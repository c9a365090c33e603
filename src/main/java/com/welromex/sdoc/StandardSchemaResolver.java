package com.welromex.sdoc;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * Resolves the location hints of schema documents against a base URI.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private SchemaAwareConfiguration config;

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
