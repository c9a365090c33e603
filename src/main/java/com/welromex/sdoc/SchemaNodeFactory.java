package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;

/**
 * Makes the element nodes of a schema document, each of the class for its XSD element.
 */

public class SchemaNodeFactory implements NodeFactory {

    private SchemaCompiler compiler;
    private PipelineConfiguration pipe;
    private SchemaElement referrer;

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        this.referrer = referrer;
    }

    public ElementImpl makeElementNode(NodeInfo parent, int nameCode, int typeCode,
                                       AttributeCollectionImpl attlist, int[] namespaces, int namespacesUsed,
                                       LocationProvider locator, int locationId, int sequenceNumber) {
        throw new UnsupportedOperationException();
    }
}
