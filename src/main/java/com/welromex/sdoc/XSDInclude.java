/*
 * Handles xs:include and xs:import by reading the referenced schema document through SchemaReader
 * into the same compiler. The expected target namespace is the including schema's own for an
 * include. For an import it is the namespace attribute, empty when absent, and it must differ from
 * the importer's. A document whose system id the compiler has already read is skipped. A newly
 * read document whose target namespace differs from the expected one is reported.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:include or xs:import element: reads the referenced schema document into the same schema,
 * unless the compiler has read it already.
 */

public class XSDInclude extends SchemaElement {

    public void process() throws SchemaException {
        boolean isImport = getLocalPart().equals("import");
        checkAttributes(isImport ? "namespace schemaLocation" : "schemaLocation", isImport ? "" : "schemaLocation");
        children("");
        XSDSchema schema = getSchema();
        String expected = schema.getTargetNamespace();
        if (isImport) {
            // An import without a namespace attribute expects a schema document with no target
            // namespace.
            expected = (attr("namespace") == null ? "" : attr("namespace"));
            if (expected.equals(schema.getTargetNamespace())) {
                error("The namespace of xs:import must differ from the target namespace of the importing schema");
                return;
            }
        }
        String location = attr("schemaLocation");
        if (location == null) {
            // an import without a location: the components must come from schemas already loaded
            return;
        }
        SchemaCompiler compiler = getCompiler();
        // Compared in the catch below to tell whether the failure was already reported while the
        // document was being read.
        int errorsBefore = compiler.getErrorCount();
        try {
            Source source = SchemaReader.getSource(getBaseURI(), location, schema.getPipelineConfiguration(),
                    (expected.length() == 0 ? null : expected));
            if (source == null) {
                error("No schema document found at " + Err.wrap(location));
                return;
            }
            // Checked after resolution, so different location strings that resolve to the same
            // system id are read only once.
            if (compiler.hasBeenRead(source.getSystemId())) {
                return;
            }
            SchemaDocument doc = SchemaReader.read(source, compiler, schema.getPipelineConfiguration(), this);
            String tns = ((XSDSchema)doc.getDocument().getDocumentElement()).getTargetNamespace();
            // For example, an include of a document with target namespace urn:b into a schema for
            // urn:a is reported here.
            if (!tns.equals(expected)) {
                error("The schema document at " + Err.wrap(location) + " has target namespace " + Err.wrap(tns) +
                        " but " + Err.wrap(expected) + " is required");
            }
        } catch (SchemaException e) {
            // errors inside the document read have been reported already, one by one
            if (compiler.getErrorCount() == errorsBefore) {
                error("Failed to read schema document " + Err.wrap(location) + ": " + e.getMessage());
            }
        }
    }
}
