/*
 * Base of every content-model particle: it holds the occurrence limits, which default to exactly
 * one, and a target that is either supplied through setTarget or resolved by fingerprint as a
 * global element declaration. Subclasses supply the term, the emptiability and pointlessness
 * tests, validation, compilation and the per-element type and cardinality queries, and write
 * themselves out through serializeParticle.
 */
package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A particle in a content model: a term (element declaration, model group or wildcard)
 * with its minimum and maximum occurrences. A maximum of -1 means unbounded.
 */

public abstract class Particle extends SchemaStructure implements ComponentReference {

    protected SchemaComponent target;
    /**
     * May carry more bits than the fingerprint; getFingerprint keeps only the bits under
     * NamePool.FP_MASK, and both lookups in tryToResolve use that masked value.
     */
    protected int nameCode;
    protected int symbolSpace;
    private int minOccurs = 1;
    private int maxOccurs = 1;

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * Get the static cardinality of a particle with the given occurrence limits
     */

    public static int computeParticleCardinality(int min, int max) {
        // Only max is tested first, so max 0 gives EMPTY whatever min is; an unbounded max of -1
        // falls to the last branch, so min 0, max -1 gives ALLOWS_ZERO_OR_MORE, and min 2, max 5
        // gives ALLOWS_ONE_OR_MORE, since only min == 0 is distinguished.
        if (max == 0) {
            return StaticProperty.EMPTY;
        } else if (max == 1) {
            return (min == 0 ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.EXACTLY_ONE);
        } else {
            return (min == 0 ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ONE_OR_MORE);
        }
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * A target set here is never replaced by tryToResolve, which looks up nothing once target is
     * non-null.
     */
    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
     * Throws rather than returning null, so a caller that may run before resolution should test
     * isResolved first.
     */
    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Resolve a reference to a global element declaration: the schema being compiled first,
     * then the configuration's super-schema.
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The lookup is by element declaration only, whatever symbolSpace holds; when the prepared
        // schema has no match, the super-schema is tried with the same fingerprint.
        if (target == null) {
            target = compiler.getPreparedSchema().getElementDecl(getFingerprint());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getElementDecl(getFingerprint());
        }
    }

    public abstract Term getTerm();

    public abstract boolean isEmptiable();

    public abstract boolean isPointless(ModelGroup container);

    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    public abstract SchemaType getElementParticleType(int fingerprint);

    public abstract int getElementParticleCardinality(int fingerprint);

    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException;

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException;
}
