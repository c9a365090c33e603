package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * Writes the component model of a compiled schema as XML events to a Receiver. Each component
 * gets an id, the same on every call; a component that is referred to but not yet written is
 * written after the components of the schema's own maps, so that every component is written once.
 */

public class SchemaModelSerializer {

    private Receiver out;
    private NamePool pool;
    private IdentityHashMap ids = new IdentityHashMap();
    private List pending = new ArrayList();
    // The start tag is held open until the next element or end tag, so that namespaces and
    // attributes can still be added to it.
    private boolean startTagOpen = false;
    private List attributes = new ArrayList();

    public SchemaModelSerializer(Receiver out) {
        this.out = out;
        pool = out.getPipelineConfiguration().getConfiguration().getNamePool();
    }

    /**
     * Write every component of a schema, each once, as the children of a "schema" element
     */

    public void serialize(PreparedSchema schema) throws XPathException {
        out.open();
        out.startDocument(0);
        startElement("schema");
        if (schema.getTargetNamespace() != null && schema.getTargetNamespace().length() != 0) {
            emitAttribute("targetNamespace", schema.getTargetNamespace());
        }
        Iterator[] maps = {schema.iterateTypes(), schema.iterateElementDeclarations(),
                schema.iterateAttributeDeclarations(), schema.iterateModelGroups(),
                schema.iterateAttributeGroups(), schema.iterateNotations(), schema.iterateIdentityConstraints()};
        for (int i = 0; i < maps.length; i++) {
            while (maps[i].hasNext()) {
                getId(unwrap(maps[i].next()), false);
            }
        }
        // Serializing a component may give ids to further components, which join the list.
        for (int i = 0; i < pending.size(); i++) {
            Object c = pending.get(i);
            if (c instanceof SerializableSchemaComponent) {
                ((SerializableSchemaComponent)c).serialize(this);
            }
        }
        endElement();
        out.endDocument();
        out.close();
    }

    public void startElement(String name) throws XPathException {
        flushStartTag();
        out.startElement(pool.allocate("", "", name), StandardNames.XS_UNTYPED, 0, 0);
        startTagOpen = true;
    }

    public void emitAttribute(String name, String value) throws XPathException {
        attributes.add(name);
        attributes.add(value);
    }

    public void endElement() throws XPathException {
        flushStartTag();
        out.endElement();
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
        out.namespace(pool.allocateNamespaceCode(prefix, uri), 0);
    }

    /**
     * Declare every namespace of a namespace context on the current element
     */

    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        for (Iterator iter = resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            if (!prefix.equals("xml")) {
                declareNamespace(prefix, resolver.getURIForPrefix(prefix, true));
            }
        }
    }

    /**
     * Get the id of a component. A component seen for the first time is queued to be written.
     * @param isDefinition true when the component is asking for its own id as it is written
     */

    public String getId(SchemaComponent component, boolean isDefinition) {
        component = unwrap(component);
        String id = (String)ids.get(component);
        if (id == null) {
            id = "C" + ids.size();
            ids.put(component, id);
            if (!isDefinition) {
                pending.add(component);
            }
        }
        return id;
    }

    /**
     * Get a link to a type: the name of a built-in type, or the id of a user-defined type
     */

    public String getTypeLink(SchemaType type) {
        if (type instanceof UserSchemaComponent) {
            return getId(type, false);
        }
        return type.getDisplayName();
    }

    private void flushStartTag() throws XPathException {
        if (startTagOpen) {
            for (int i = 0; i < attributes.size(); i += 2) {
                out.attribute(pool.allocate("", "", (String)attributes.get(i)), StandardNames.XS_UNTYPED_ATOMIC,
                        (String)attributes.get(i + 1), 0, 0);
            }
            attributes.clear();
            out.startContent();
            startTagOpen = false;
        }
    }

    private static SchemaComponent unwrap(Object component) {
        if (component instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)component).getSimpleType() != null) {
            return ((SimpleTypeDefinition)component).getSimpleType();
        }
        return (SchemaComponent)component;
    }
}
