package com.welromex.schema;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A model group: a sequence, choice or all group of particles.
 */

public abstract class ModelGroup extends SchemaStructure implements SchemaComponent, Term {

    public boolean isEmptiable() {
        throw new UnsupportedOperationException();
    }

    public boolean isPointless(ModelGroup container) {
        throw new UnsupportedOperationException();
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

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public List getListOfParticles(boolean simplified) {
        throw new UnsupportedOperationException();
    }

    public List getSimplifiedContentModel() {
        throw new UnsupportedOperationException();
    }

    public Iterator iterateParticles() {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(boolean simplified) {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public void addParticle(Particle particle) {
        throw new UnsupportedOperationException();
    }
}
