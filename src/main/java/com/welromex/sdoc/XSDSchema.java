/*
 * Handles the root of one schema document. setContext records the compiler, the pipeline and, for
 * an included or imported document, the element that caused the read; processAllAttributes needs
 * these, so setContext must run first. processAllAttributes derives the document-wide defaults,
 * which child elements read back through the getters. validateSubtree builds each global component
 * and adds it to the compiler's PreparedSchema. Errors found in the document are tallied through
 * countError.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.util.Iterator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * The xs:schema element of a schema document. It holds the document-wide settings (target
 * namespace, form, block and final defaults) and the count of errors found in the document.
 */

public class XSDSchema extends SchemaElement {

    private SchemaCompiler compiler;
    private PipelineConfiguration pipe;
    private SchemaElement referrer;
    /**
     * Raised by countError and read through getErrorCount.
     */
    private int errorCount = 0;
    /**
     * Stays empty when there is no targetNamespace attribute and no including document to inherit
     * from; an explicit empty value is reported as an error.
     */
    private String targetNamespace = "";
    private boolean elementsQualified;
    private boolean attributesQualified;
    /**
     * Bit sets built by derivationSet from the blockDefault and finalDefault keywords, and 0 when
     * the attribute is absent.
     */
    private int blockDefault;
    private int finalDefault;

    /**
     * Supply the compiler, and the xs:include or xs:import that caused this document to be read
     * (null for a top-level document)
     */

    void setContext(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        this.referrer = referrer;
    }

    protected SchemaCompiler getCompiler() {
        return compiler;
    }

    PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    void countError() {
        errorCount++;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    boolean isElementFormQualified() {
        return elementsQualified;
    }

    boolean isAttributeFormQualified() {
        return attributesQualified;
    }

    int getBlockDefault() {
        return blockDefault;
    }

    int getFinalDefault() {
        return finalDefault;
    }

    public void processAllAttributes() throws SchemaException {
        checkAttributes("targetNamespace elementFormDefault attributeFormDefault blockDefault finalDefault version", "");
        String tns = attr("targetNamespace");
        if (tns != null) {
            // The value is trimmed before the length test, so a value made only of whitespace also
            // counts as zero-length.
            targetNamespace = Whitespace.trim(tns);
            if (targetNamespace.length() == 0) {
                error("The targetNamespace of a schema must not be a zero-length string");
            }
        } else if (referrer != null && referrer.getLocalPart().equals("include")) {
            // a chameleon include takes the target namespace of the including document
            targetNamespace = referrer.getSchema().getTargetNamespace();
        }
        // Any value other than exactly "qualified", including an absent attribute, leaves the form
        // unqualified.
        elementsQualified = "qualified".equals(attr("elementFormDefault"));
        attributesQualified = "qualified".equals(attr("attributeFormDefault"));
        blockDefault = derivationSet("blockDefault", "extension restriction substitution", 0);
        finalDefault = derivationSet("finalDefault", "extension restriction list union", 0);
        // Only the top-level document sets the target namespace and version of the prepared
        // schema, so included and imported documents do not overwrite them.
        if (referrer == null) {
            PreparedSchema schema = compiler.getPreparedSchema();
            schema.setTargetNamespace(targetNamespace);
            schema.setVersion(attr("version"));
        }
    }

    /**
     * Check the schema document and build its global components into the compiler's schema
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // The compiler passed as the argument is used here, not the one stored by setContext.
        PreparedSchema schema = compiler.getPreparedSchema();
        // Children are handled in document order, so an include is processed at the point where it
        // appears, before the components that follow it.
        Iterator iter = children("include import element attribute complexType simpleType group attributeGroup notation").iterator();
        while (iter.hasNext()) {
            SchemaElement child = (SchemaElement)iter.next();
            if (child instanceof XSDInclude) {
                ((XSDInclude)child).process();
            } else if (child instanceof XSDElement) {
                schema.addElementDecl(((XSDElement)child).makeGlobalDeclaration());
            } else if (child instanceof XSDAttribute) {
                schema.addAttributeDecl(((XSDAttribute)child).makeGlobalDeclaration());
            } else if (child instanceof XSDComplexType) {
                // The argument true marks these type definitions as global; the same class is
                // called with false for anonymous local types.
                schema.addType(((XSDComplexType)child).makeType(true));
            } else if (child instanceof XSDSimpleType) {
                schema.addSimpleType(((XSDSimpleType)child).makeType(true));
            } else if (child instanceof XSDGroup) {
                schema.addGroup(((XSDGroup)child).makeDefinition());
            } else if (child instanceof XSDAttributeGroup) {
                schema.addAttributeGroup(((XSDAttributeGroup)child).makeDefinition());
            } else {
                schema.addNotation(((XSDNotation)child).makeNotation());
            }
        }
    }
}
