package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;

/**
 * The base class of every schema component: it holds the configuration, the location of the
 * component in its schema document, and its validation and fixup status.
 */

public abstract class SchemaStructure implements SourceLocator {

    private SchemaAwareConfiguration config;
    private String systemId;
    private String publicId;
    private int lineNumber = -1;
    private int columnNumber = -1;
    private int validationStatus = 0;
    private int fixupStatus = 0;

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Copy the location of a component from a SourceLocator
     */

    public void setLocator(SourceLocator locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            publicId = locator.getPublicId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    public int getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /**
     * Check for cycles of components that refer to themselves. The default finds none.
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
    }
}
