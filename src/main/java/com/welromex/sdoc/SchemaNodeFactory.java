/*
 * Chooses a node class for each element that the tree builder reports and returns it initialised
 * with its name, attributes, parent, namespace declarations and source location. The class is
 * found by looking up the element's local name in a static table that is built once from pairs of
 * a class and its local names. Elements outside the XSD namespace, and everything inside
 * documentation or appinfo, become plain ElementImpl nodes. The compiler, pipeline and referring
 * element given to the constructor are handed only to the xs:schema node, which the other schema
 * elements reach by walking up their ancestors.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;

/**
 * Makes the element nodes of a schema document, each of the class for its XSD element. The
 * content of xs:documentation and xs:appinfo, and elements in other namespaces, are plain
 * element nodes; an unknown element in the XSD namespace is a plain SchemaElement, which is
 * reported as an error when its parent is checked.
 */

public class SchemaNodeFactory implements NodeFactory {

    /**
     * Maps an XSD local name to the Class to instantiate; it is shared by every factory and filled
     * only by the static initialiser below.
     */
    private static HashMap classes = new HashMap(60);

    static {
        // Alternating entries: a class, then the local names it handles, separated by single
        // spaces; a later pair naming the same local name would replace the earlier mapping.
        Object[] kinds = {
            XSDSchema.class, "schema",
            XSDInclude.class, "include import",
            XSDAnnotation.class, "annotation documentation appinfo",
            XSDElement.class, "element",
            XSDAttribute.class, "attribute",
            XSDAttributeGroup.class, "attributeGroup",
            XSDGroup.class, "group",
            XSDCompositor.class, "sequence choice all",
            XSDWildcard.class, "any anyAttribute",
            XSDComplexType.class, "complexType",
            XSDContent.class, "simpleContent complexContent",
            XSDDerivation.class, "extension restriction",
            XSDSimpleType.class, "simpleType",
            XSDList.class, "list",
            XSDUnion.class, "union",
            XSDFacet.class, XSDDerivation.FACETS,
            XSDIdentityConstraint.class, "key keyref unique",
            XSDXPath.class, "selector field",
            XSDNotation.class, "notation",
            XSDAssert.class, "assert"};
        // Steps by two so that i is always a class and i + 1 its name list; for example "sequence
        // choice all" gives three keys, each mapped to XSDCompositor.
        for (int i = 0; i < kinds.length; i += 2) {
            String[] names = ((String)kinds[i + 1]).split(" ");
            for (int j = 0; j < names.length; j++) {
                classes.put(names[j], kinds[i]);
            }
        }
    }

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
        NamePool pool = pipe.getConfiguration().getNamePool();
        // True under a plain ElementImpl parent, or under an XSDAnnotation that is documentation
        // or appinfo. A child of xs:documentation is therefore plain, and so are its own
        // descendants, because their parent is then a plain ElementImpl.
        boolean annotationContent = (parent instanceof ElementImpl && !(parent instanceof SchemaElement)) ||
                (parent instanceof XSDAnnotation && !parent.getLocalPart().equals("annotation"));
        ElementImpl element;
        if (annotationContent || !pool.getURI(nameCode).equals(NamespaceConstant.SCHEMA)) {
            element = new ElementImpl();
        } else {
            // A local name that is missing from the table gives a plain SchemaElement, which its
            // parent's check reports as unknown; newInstance needs a public no-argument
            // constructor, and any failure is rethrown with only its message.
            Class c = (Class)classes.get(pool.getLocalName(nameCode));
            try {
                element = (c == null ? new SchemaElement() : (ElementImpl)c.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
            if (element instanceof XSDSchema) {
                ((XSDSchema)element).setContext(compiler, pipe, referrer);
            }
        }
        if (namespacesUsed > 0) {
            element.setNamespaceDeclarations(namespaces, namespacesUsed);
        }
        element.initialise(nameCode, typeCode, attlist, parent, sequenceNumber);
        // With no locator, the node gets no system id, line or column.
        if (locator != null) {
            element.setLocation(locator.getSystemId(locationId), locator.getLineNumber(locationId),
                    locator.getColumnNumber(locationId));
        }
        return element;
    }
}
