package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A particle in a content model that is an element wildcard (xs:any).
 */

public class ElementWildcard extends Particle {

    private Wildcard wildcard;

    /**
     * Create a particle for a wildcard that allows any namespace, with strict processing
     */

    public ElementWildcard() {
        setWildcard(new Wildcard());
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
        target = wildcard;
    }

    public Term getTerm() {
        return wildcard;
    }

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Test whether the wildcard allows an element with a given name to appear
     */

    private boolean allows(int fingerprint) {
        return getMaxOccurs() != 0 && (wildcard.allowsAny() ||
                wildcard.matches(getConfiguration().getNamePool().getURI(fingerprint)));
    }

    /**
     * Get the type of a matching element: for strict or lax processing, that of its global
     * declaration if there is one; otherwise xs:anyType. Null if the wildcard does not match.
     */

    public SchemaType getElementParticleType(int fingerprint) {
        if (!allows(fingerprint)) {
            return null;
        }
        if (!wildcard.getProcessContents().equals("skip") && getConfiguration() != null) {
            ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
            if (decl != null) {
                return decl.getType();
            }
        }
        return AnyType.getInstance();
    }

    /**
     * Elements with other names may fill the wildcard, so an element it matches may also be absent
     */

    public int getElementParticleCardinality(int fingerprint) {
        return (allows(fingerprint) ? computeParticleCardinality(0, getMaxOccurs()) : StaticProperty.EMPTY);
    }

    /**
     * Add -1, standing for any element name, unless wildcards are to be ignored
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        if (!ignoreWildcards && getMaxOccurs() != 0) {
            result.add(-1);
        }
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs()));
        wildcard.serialize(serializer);
        serializer.endElement();
    }
}
