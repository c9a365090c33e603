package com.welromex.schema;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A particle in a content model that is an element wildcard (xs:any).
 */

public class ElementWildcard extends Particle {

    private Wildcard wildcard;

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

    public SchemaType getElementParticleType(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public int getElementParticleCardinality(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
