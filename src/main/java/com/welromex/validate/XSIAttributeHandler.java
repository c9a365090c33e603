/*
 * Reads the xsi attributes of each element from the buffered start tag before the element reaches
 * the next stage, which is expected to be a ValidationStack. Location hints load schema documents
 * through the schema-aware configuration, an xsi:type QName is resolved to a schema type and
 * handed on, and xsi:nil is turned into a nilled flag. The namespaces of elements and attributes
 * already seen are kept so that a hint arriving too late can be reported. Attribute events are
 * passed on with the xsi attributes given built-in type annotations.
 */
package com.welromex.validate;

import com.welromex.schema.PreparedSchema;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
* This class is responsible for processing the xsi:type, xsi:nil, xsi:schemaLocation, and
* xsi:noNamespaceSchemaLocation attributes of elements.
* Processing of these attributes takes place at the start of an element.
*/

public class XSIAttributeHandler extends ValidatingFilter {

    /**
     * Holds the attributes and namespace declarations of the current start tag; startElement reads
     * the xsi values from it before any attribute event for that element arrives here.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * Namespace URIs of elements and attributes already passed on, with "" standing for no
     * namespace; used to detect schema location hints that come too late.
     */
    private HashSet namespacesEncountered;
    /**
     * Maps a target namespace ("" for no namespace) to the absolute location last named for it, so
     * a repeated identical hint is not loaded or reported again.
     */
    private HashMap schemaDocumentsRead;

    public XSIAttributeHandler(StartTagBuffer buffer, ValidationStack out) {
        startTagBuffer = buffer;
        namespacesEncountered = new HashSet(10);  // namespaces found so far in this document
        schemaDocumentsRead = new HashMap(10);    // logical locations of schema documents read so far
        setUnderlyingReceiver(out);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {

        // Stays false unless xsi:nil converts to true, so every element resets the flag on the
        // next stage.
        boolean nilled = false;
        if (startTagBuffer.hasAttributes()) {

            // xsi:noNamespaceSchemaLocation

            String value = startTagBuffer.getAttribute(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
            if (value != null) {
                boolean ignore;
                try {
                    URI logicalURI = Configuration.getPlatform().makeAbsolute(value, getSystemId());
                    // Example: two elements both carrying xsi:noNamespaceSchemaLocation="a.xsd"
                    // with the same base URI; the first compares against null and loads, and the
                    // second finds an equal URI and is skipped, so it raises no late-hint error.
                    ignore = logicalURI.equals(schemaDocumentsRead.get(""));
                    schemaDocumentsRead.put("", logicalURI);
                } catch (URISyntaxException err) {
                    // A location that cannot be made absolute is never treated as a repeat, and
                    // the map is left unchanged.
                    ignore = false;
                }
                if (!ignore) {
                    // The element's own namespace is added only at the end of startElement, so a
                    // hint on an element refers to namespaces used by earlier elements and
                    // attributes.
                    if (namespacesEncountered.contains("")) {
                        String message = "xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute";
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(err, false, locationId);
                    }
                    loadSchema(value, "");
                }
            }

            // xsi:schemaLocation

            value = startTagBuffer.getAttribute(StandardNames.XSI_SCHEMA_LOCATION);
            if (value != null) {
                // Tokens alternate namespace then location; for "urn:a a.xsd urn:b b.xsd",
                // targetNamespace holds "urn:a", the pair is handled when "a.xsd" arrives, and it
                // is cleared for "urn:b".
                StringTokenizer st = new StringTokenizer(value, " \t\n\r", false);
                String targetNamespace = null;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (targetNamespace == null) {
                        targetNamespace = s;
                    } else {
                        boolean ignore;
                        try {
                            URI logicalURI = Configuration.getPlatform().makeAbsolute(s, getSystemId());
                            ignore = logicalURI.equals(schemaDocumentsRead.get(targetNamespace));
                            schemaDocumentsRead.put(targetNamespace, logicalURI);
                        } catch (URISyntaxException err) {
                            ignore = false;
                        }
                        if (!ignore) {
                            if (namespacesEncountered.contains(targetNamespace)) {
                                String message = "xsi:schemaLocation namespace " + Err.wrap(targetNamespace)
                                		+ " has already appeared earlier in the instance document";
                                ValidationException err = new ValidationException(message);
                                err.setConstraintReference(1, "schema-loc", "4");
                                reportValidationError(err, false, locationId);
                            }
                            loadSchema(s, targetNamespace);
                        }
                        targetNamespace = null;
                    }
                }
                // A namespace still held after the loop means an odd count, as in "urn:a a.xsd
                // urn:b"; that last namespace gets no load and is not sealed below.
                if (targetNamespace != null) {
                    String message = "xsi:schemaLocation must contain an even number of URIs";
                    ValidationException err = new ValidationException(message);
                    reportValidationError(err, false, locationId);
                }

                // Now seal the namespaces in the schemaLocation attribute

                st = new StringTokenizer(value, " \t\n\r", false);
                // Sealing is a second pass so that it happens only after every listed schema has
                // been loaded; each namespace that has a location is passed to sealNamespace.
                targetNamespace = null;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (targetNamespace == null) {
                        targetNamespace = s;
                    } else {
                        getConfiguration().sealNamespace(targetNamespace);
                        targetNamespace = null;
                    }
                }
            }

            // type

            value = startTagBuffer.getAttribute(StandardNames.XSI_TYPE);
            if (value != null) {
                Configuration config = getConfiguration();
                try {
                    NamePool namePool = config.getNamePool();
                    // The start tag buffer acts as the namespace resolver, so the prefix in the
                    // xsi:type value is resolved against the declarations in scope on this
                    // element.
                    int xsiType = namePool.allocateLexicalQName( value, true, startTagBuffer,
                            config.getNameChecker());
                    // Only the fingerprint identifies the type; the prefix part of the name code
                    // is dropped.
                    int localType = xsiType & NamePool.FP_MASK;
                    SchemaType type = config.getSchemaType(localType);
                    // A null type is reported, and null is what then reaches setXSIType.
                    if (type == null) {
                        String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                        ValidationException err = new ValidationException(message);
                        err.setConstraintReference(1, "cvc-elt", "4.2");
                        reportValidationError(err, false, locationId);
                    }

                    if (getUnderlyingReceiver() instanceof ValidationStack) {
                        ((ValidationStack)getUnderlyingReceiver()).setXSIType(type);
                    }
                } catch (XPathException de) {
                    String message = "Invalid QName " + Err.wrap(value) + " specified in xsi:type attribute: "
                    				 + de.getMessage();
                    ValidationException err = new ValidationException(message);
                    err.setConstraintReference(1, "cvc-elt", "4.1");
                    reportValidationError(err, false, locationId);
                }
            }

            // nilled

            value = startTagBuffer.getAttribute(StandardNames.XSI_NIL);
            if (value != null) {
                ConversionResult result = StringValue.convertStringToBuiltInType(
                        value, BuiltInAtomicType.BOOLEAN, Name10Checker.getInstance());
                // A failed conversion leaves nilled false; only a result identical to
                // BooleanValue.TRUE sets it.
                if (result instanceof ValidationFailure) {
                    String message = "The value of xsi:nil must be a boolean";
                    ValidationException err = new ValidationException(message);
                    reportValidationError(err, false, locationId);
                }
                if (result == BooleanValue.TRUE) {
                    nilled = true;
                }
            }
        }
        // The buffer is set as resolver and the nilled flag is set before the element is
        // forwarded, because the stack uses both while handling this startElement.
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack)nextReceiver).setNamespaceResolver(startTagBuffer);
            ((ValidationStack)nextReceiver).setIsNilled(nilled);
        }

        // Recorded after the checks above, so it affects only hints on later elements.
        namespacesEncountered.add(getNamePool().getURI(nameCode));
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Receive notification of an attribute
     *
     * @param nameCode  The name of the attribute
     * @param typeCode  The type annotation
     * @param value     The value of the attribute
     * @param locationId Identifies the location of the attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Comparison is by fingerprint, so the prefix used for the xsi namespace does not matter.
        int fp = nameCode & NamePool.FP_MASK;
        // annotate the xsi attributes with their built-in types
        if (fp == StandardNames.XSI_TYPE) {
            typeCode = StandardNames.XS_QNAME;
        } else if (fp == StandardNames.XSI_SCHEMA_LOCATION) {
            typeCode = StandardNames.XSI_SCHEMA_LOCATION_TYPE;
        } else if (fp == StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
            typeCode = StandardNames.XS_ANY_URI;
        } else if (fp == StandardNames.XSI_NIL) {
            typeCode = StandardNames.XS_BOOLEAN;
        }
        // A name code with no bits above the low 20 is recorded as no namespace; any other takes
        // its URI from the name pool.
        if (nameCode>>20 != 0) {
            namespacesEncountered.add(getNamePool().getURI(nameCode));
        } else {
            namespacesEncountered.add("");
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
    * Load an external schema document from a given location.
    * @param location The location (system Id) of the document
    * @param nsuri The namespace URI of the required schema
    */

    private void loadSchema(String location, String nsuri) throws XPathException {
        // A real schema already held for the namespace makes the hint a no-op; a SurrogateSchema
        // does not count, so loading goes ahead.
        PreparedSchema schema = ((SchemaAwareConfiguration)getConfiguration()).getSchema(nsuri);
        if (schema!=null && !(schema instanceof SchemaAwareConfiguration.SurrogateSchema)) {
            return;
            // a schema for this namespace is already loaded
        }
        // The trimmed location is used for reading, while the warning text keeps the original
        // value.
        String trimmedLocation = Whitespace.trim(location);
        String baseURI = getSystemId();
        PipelineConfiguration pipe = null;
        try {
            pipe = getPipelineConfiguration();
            SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
            // The location is resolved against the document's system ID.
            config.readSchema(pipe, baseURI, trimmedLocation, nsuri);
        } catch (SchemaException err) {
            // treat as a warning
            try {
                // A schema that fails to load produces two warnings and validation goes on without
                // it; only a failure raised by the error listener itself is turned into an
                // XPathException.
                pipe.getErrorListener().warning(err);
                pipe.getErrorListener().warning(
                        new SchemaException("Validation will continue without the schema at " + location));
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
        }
    }

}
