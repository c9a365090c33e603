package com.welromex.schema;

import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.XSDSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

/**
 * Compiles schema documents into a PreparedSchema, and adds the result to the configuration.
 * Errors are reported to the pipeline's error listener as they are found, and counted; a
 * compilation with errors ends in a SchemaException.
 */

public class SchemaCompiler {

    private SchemaAwareConfiguration config;
    private PipelineConfiguration pipe;
    private PreparedSchema preparedSchema;
    private int errorCount = 0;
    // the documents read or being read, by system ID (the value is null while being read)
    private HashMap documents = new HashMap(20);

    // every error reported through this listener, by this compiler or by the components, is counted
    private ErrorListener errorListener = new ErrorListener() {
        public void warning(TransformerException exception) throws TransformerException {
            pipe.getErrorListener().warning(exception);
        }
        public void error(TransformerException exception) throws TransformerException {
            errorCount++;
            pipe.getErrorListener().error(exception);
        }
        public void fatalError(TransformerException exception) throws TransformerException {
            errorCount++;
            pipe.getErrorListener().fatalError(exception);
        }
    };

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
        preparedSchema = new PreparedSchema(config);
        pipe = config.makePipelineConfiguration();
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * Get the number of errors reported so far
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Report a schema error; it is counted, and compilation continues unless the error listener
     * throws
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        SchemaException err = new SchemaException(message, locator);
        try {
            errorListener.fatalError(err);
        } catch (TransformerException e) {
            throw err;
        }
    }

    public void warning(String message, SourceLocator locator) {
        try {
            errorListener.warning(new SchemaException(message, locator));
        } catch (TransformerException e) {
            // a warning never stops compilation
        }
    }

    /**
     * Check that each keyref refers to a key or unique constraint with the same number of fields
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        for (Iterator iter = preparedSchema.iterateIdentityConstraints(); iter.hasNext();) {
            IdentityConstraint ic = (IdentityConstraint)iter.next();
            if (ic instanceof KeyRef) {
                IdentityConstraint target = ((KeyRef)ic).getReferencedConstraint();
                if (target instanceof KeyRef) {
                    error("The keyref " + Err.wrap(ic.getName()) + " refers to the keyref " +
                            Err.wrap(target.getName()) + ": it must refer to a key or unique constraint", ic);
                } else if (target != null && target.getFields().size() != ic.getFields().size()) {
                    error("The keyref " + Err.wrap(ic.getName()) + " has " + ic.getFields().size() +
                            " field(s), but the constraint " + Err.wrap(target.getName()) + " that it refers to has " +
                            target.getFields().size(), ic);
                }
            }
        }
    }

    public void setBeingRead(String systemId) {
        documents.put(key(systemId), null);
    }

    public void markAsRead(String systemId, XSDSchema schema) {
        documents.put(key(systemId), schema);
    }

    // "file:///a" and "file:/a" name the same document: URI resolution gives either form
    private static String key(String systemId) {
        return (systemId == null ? null : systemId.replaceFirst("^file:///", "file:/"));
    }

    /**
     * Test whether a schema document has been read, or is being read, by this compiler
     */

    public boolean hasBeenRead(String systemId) {
        return documents.containsKey(key(systemId));
    }

    /**
     * Read a schema document, with its includes and imports, and add the compiled schema to
     * the configuration
     * @return the target namespace of the schema document
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String location, String expected)
            throws SchemaException {
        String namespace = readDocument(pipe, baseURI, location, expected);
        validate(null);
        return namespace;
    }

    /**
     * Read several schema documents and add them, compiled together, to the configuration
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List locations, String expected)
            throws SchemaException {
        for (Iterator iter = locations.iterator(); iter.hasNext();) {
            readDocument(pipe, baseURI, (String)iter.next(), expected);
        }
        validate(null);
    }

    /**
     * Compile a schema held as a node (an xs:schema element or its document): the node is copied
     * into a schema document tree
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        if (errorListener != null) {
            pipe.setErrorListener(errorListener);
        }
        SchemaDocument doc = SchemaReader.read(root, this, pipe, null);
        String namespace = checkNamespace(doc, expected);
        validate(doc);
        return namespace;
    }

    private String readDocument(PipelineConfiguration pipe, String baseURI, String location, String expected)
            throws SchemaException {
        Source source = SchemaReader.getSource(baseURI, location, pipe, expected);
        if (source == null) {
            throw new SchemaException("No schema document found at " + location);
        }
        XSDSchema schema = (XSDSchema)documents.get(key(source.getSystemId()));
        if (schema != null) {
            return schema.getTargetNamespace();
        }
        return checkNamespace(SchemaReader.read(source, this, pipe, null), expected);
    }

    private String checkNamespace(SchemaDocument doc, String expected) throws SchemaException {
        XSDSchema schema = (XSDSchema)doc.getDocument().getDocumentElement();
        String namespace = schema.getTargetNamespace();
        if (expected != null && !expected.equals(namespace)) {
            error("The schema document has target namespace " + Err.wrap(namespace) +
                    ", but " + Err.wrap(expected) + " was expected", schema);
        }
        return namespace;
    }

    /**
     * Fix up and validate the components read, then add the schema to the configuration
     * (which is where the licence check applies)
     * @throws SchemaException if any error was found
     */

    public void validate(SchemaDocument document) throws SchemaException {
        checkErrors();
        boolean valid;
        try {
            valid = preparedSchema.validate(this);
        } catch (SchemaException e) {
            checkErrors();
            throw e;
        } catch (ValidationException e) {
            checkErrors();
            throw new SchemaException(e);
        }
        checkErrors();
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    private void checkErrors() throws SchemaException {
        int n = errorCount;
        if (n > 0) {
            throw new SchemaException(n + " error" + (n == 1 ? " was" : "s were") + " found while processing the schema");
        }
    }
}
