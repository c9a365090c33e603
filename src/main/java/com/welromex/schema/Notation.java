package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A NOTATION declaration in a schema. Notations are declared in the schema,
 * but are not actually used in schema processing.
 *
 */

public class Notation extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private String notationSystemId;

    private int nameCode;
    private String notationPublicId;


    /**
     * The name code stays 0 until setNameCode is called, so getName and getTargetNamespace should
     * not be used before then.
     */
    public Notation(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);

    }

    /**
     * Set the name code for this notation
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }


    /**
     * Get the fingerprint for this notation
     */

    public int getFingerprint() {
        // Only the low 20 bits of the name code are kept. For example, name code 0x300005 gives
        // fingerprint 5, so name codes that differ only above bit 19 share one fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Set the SystemId for this notation
     */

    public void setNotationSystemId(String systemId) {
        notationSystemId = systemId;

    }


    /**
     * Set the public id for this declaration
     */

    public void setNotationPublicId(String publicId) {
        notationPublicId = publicId;
    }

    /**
     * Get the system Id of this notation
     */

    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * Get the public Id of this notation
     */

    public String getNotationPublicId() {
        return notationPublicId;
    }


    /**
     * Get the name of this notation
     */

    public String getName() {
        // Resolved through the configuration's name pool on every call, so the configuration must
        // be set.
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of this notation
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }




    /**
     * Validate this component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // no op
        return true;
    }

    /**
     * Fix up any references to named components.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // no reference fixups required
        setFixupStatus(3);
        // Nothing needs resolving, so the fixup status is set straight away and this always
        // succeeds.
        return true;
    }

    /**
     * Get the components a schema component contains
     *
     * @return a set of contained schema components
     */

    public Iterator getContainedComponents() {
        // Returns null, not an empty iterator; callers must check for null.
        return null;
    }

    /**
     * Get the references that a schema component contains
     * @return the set of references
     */

    public Iterator getComponentReferences() {
        // Returns null, not an empty iterator; callers must check for null.
        return null;
    }

    /** Do any further elaboration needed to make the component ready for use
     * @throws SchemaException */

    public void elaborate() throws SchemaException {

    }

    /**
     * Serialize the notation declaration
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted both for null and for an empty namespace.
        if (getTargetNamespace()!=null && getTargetNamespace().length()>0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }

        serializer.endElement();

    }

}
