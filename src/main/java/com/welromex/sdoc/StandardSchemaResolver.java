/*
 * Turns the schemaLocation hints of a schema import or include into Sources, one per location and
 * in the same order, for the schema processor's SchemaURIResolver interface. The configuration's
 * URIResolver is asked first. When there is none, or it returns null, the location is resolved
 * against the base URI, or taken as it stands when the base is null, and wrapped in a StreamSource
 * of the resulting URI string. A malformed URI or a resolver failure ends the whole call with an
 * XPathException.
 */
package com.welromex.sdoc;

import com.welromex.validate.SchemaAwareConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * Resolves the location hints of schema documents against a base URI: through the configuration's
 * URIResolver when one is set, otherwise as a StreamSource of the absolute URI.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private SchemaAwareConfiguration config;

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        Source[] sources = new Source[locations.length];
        URIResolver resolver = config.getURIResolver();
        for (int i = 0; i < locations.length; i++) {
            try {
                if (resolver != null) {
                    sources[i] = resolver.resolve(locations[i], baseURI);
                }
                // This branch also runs when the configuration's resolver declines a location by
                // returning null; for example, base file:/s/main.xsd with location types.xsd gives
                // file:/s/types.xsd.
                if (sources[i] == null) {
                    URI uri = (baseURI == null ? new URI(locations[i]) : new URI(baseURI).resolve(locations[i]));
                    sources[i] = new StreamSource(uri.toString());
                }
            } catch (URISyntaxException e) {
                throw new XPathException("Invalid schema location " + locations[i] + ": " + e.getMessage());
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
        }
        return sources;
    }
}
