package com.welromex.schema;

import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.XSDSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Compiles schema documents into a PreparedSchema, and adds the result to the configuration.
 */

public class SchemaCompiler {

    private SchemaAwareConfiguration config;
    private PipelineConfiguration pipe;
    private PreparedSchema preparedSchema;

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
        return pipe.getErrorListener();
    }

    public void error(String message, SourceLocator locator) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void warning(String message, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void typeCheckIdentityConstraints() throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void setBeingRead(String systemId) {
        throw new UnsupportedOperationException();
    }

    public void markAsRead(String systemId, XSDSchema schema) {
        throw new UnsupportedOperationException();
    }

    public String readSchema(PipelineConfiguration pipe, String baseURI, String location, String expected)
            throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List locations, String expected)
            throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void validate(SchemaDocument document) throws SchemaException {
        throw new UnsupportedOperationException();
    }
}
