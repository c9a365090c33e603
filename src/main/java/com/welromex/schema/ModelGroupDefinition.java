package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A named model group definition (a global xs:group). Its content is one particle: a
 * ModelGroupParticle whose target is the sequence, choice or all group.
 */

public class ModelGroupDefinition extends ModelGroup implements UserSchemaComponent {

    private int nameCode = -1;

    public ModelGroupDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public boolean isSameGroup(ModelGroupDefinition other) {
        return other == this;
    }

    /**
     * A reference to the group stands for its single particle, so the definition is always a
     * pointless wrapper
     */

    public boolean isPointless(ModelGroup container) {
        return true;
    }

    /**
     * The compositor inside the definition may be xs:all
     */

    protected boolean checkParticles(SchemaCompiler compiler) {
        return true;
    }

    /**
     * Fix up the references in the group's content; a circular definition is an error
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok;
        try {
            ok = fixupParticles(compiler);
        } catch (SchemaException err) {
            compiler.error(err.getMessage(), this);
            ok = false;
        }
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        if (references.contains(this)) {
            throw new SchemaException("The definition of group " + Err.wrap(getDisplayName()) + " is circular", this);
        }
        references.push(this);
        super.lookForCycles(references, compiler);
        references.pop();
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", getName());
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        if (uri.length() != 0) {
            serializer.emitAttribute("targetNamespace", uri);
        }
        for (int i = 0; i < particles.size(); i++) {
            ((Particle)particles.get(i)).serializeParticle(serializer);
        }
        serializer.endElement();
    }
}
