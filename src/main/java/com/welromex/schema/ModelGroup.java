package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Cardinality;

/**
 * A model group: a sequence, choice or all group of particles. The behaviour defined here is
 * that of a sequence; the other compositors override what differs.
 */

public abstract class ModelGroup extends SchemaStructure implements SchemaComponent, Term, SerializableSchemaComponent {

    protected List particles = new ArrayList(5);

    public void addParticle(Particle particle) {
        particles.add(particle);
    }

    public Iterator iterateParticles() {
        return particles.iterator();
    }

    /**
     * Get the particles of the group, either as written, or simplified: with the particles of
     * pointless inner groups in place of those groups, as in XSD's restriction rules
     */

    public List getListOfParticles(boolean simplified) {
        return (simplified ? getSimplifiedContentModel() : particles);
    }

    public List getSimplifiedContentModel() {
        List result = new ArrayList(particles.size());
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle)particles.get(i);
            if (p instanceof ModelGroupParticle && p.isPointless(this)) {
                result.addAll(((ModelGroupParticle)p).getGroup().getSimplifiedContentModel());
            } else {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Test whether the group, occurring once inside the given container (null if none), could be
     * replaced by its particles without changing its meaning
     */

    public abstract boolean isPointless(ModelGroup container);

    public boolean isEmptiable() {
        for (int i = 0; i < particles.size(); i++) {
            if (!((Particle)particles.get(i)).isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Test whether the group has no particles, apart from groups that are themselves empty
     */

    public boolean isEmpty() {
        for (int i = 0; i < particles.size(); i++) {
            Object p = particles.get(i);
            if (!(p instanceof ModelGroupParticle) || !((ModelGroupParticle)p).getGroup().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Test whether the group is, or contains, an xs:all group
     */

    public boolean containsAll(boolean simplified) {
        List list = getListOfParticles(simplified);
        for (int i = 0; i < list.size(); i++) {
            Object p = list.get(i);
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().containsAll(simplified)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the type of the child elements with a given name: null if the group allows none,
     * xs:anyType if its particles disagree
     */

    public SchemaType getElementParticleType(int fingerprint) {
        SchemaType result = null;
        for (int i = 0; i < particles.size(); i++) {
            SchemaType t = ((Particle)particles.get(i)).getElementParticleType(fingerprint);
            if (t != null) {
                if (result == null) {
                    result = t;
                } else if (!result.isSameType(t)) {
                    return AnyType.getInstance();
                }
            }
        }
        return result;
    }

    public int getElementParticleCardinality(int fingerprint) {
        int card = StaticProperty.EMPTY;
        for (int i = 0; i < particles.size(); i++) {
            card = Cardinality.sum(card, ((Particle)particles.get(i)).getElementParticleCardinality(fingerprint));
        }
        return card;
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        for (int i = 0; i < particles.size(); i++) {
            ((Particle)particles.get(i)).gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    /**
     * Fix up the particles, and those of the inline groups within them
     */

    protected boolean fixupParticles(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle)particles.get(i);
            if (p instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent)p).fixup(compiler);
            }
            if (p instanceof ModelGroupParticle && p.isResolved() &&
                    !(((ModelGroupParticle)p).getGroup() instanceof ModelGroupDefinition)) {
                ok &= ((ModelGroupParticle)p).getGroup().fixupParticles(compiler);
            }
        }
        return ok;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < particles.size(); i++) {
            if (particles.get(i) instanceof ModelGroupParticle) {
                ((ModelGroupParticle)particles.get(i)).lookForCycles(references, compiler);
            }
        }
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            case VALIDATING:
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            default:
        }
        setValidationStatus(VALIDATING);
        boolean ok = true;
        for (int i = 0; i < particles.size(); i++) {
            ok &= ((Particle)particles.get(i)).validate(compiler);
        }
        ok = ok && checkParticles(compiler);
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Check the constraints on the particles of a validated group. In a sequence or choice, no
     * particle may be an xs:all group, which must stand alone as the content of a type or group.
     */

    protected boolean checkParticles(SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < particles.size(); i++) {
            Object p = particles.get(i);
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().containsAll(false)) {
                compiler.error("An xs:all group cannot appear inside a sequence or choice", (Particle)p);
                return false;
            }
        }
        return true;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < particles.size(); i++) {
            ((Particle)particles.get(i)).compile(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(this instanceof ChoiceModelGroup ? "choice" : (this instanceof AllModelGroup ? "all" : "sequence"));
        for (int i = 0; i < particles.size(); i++) {
            ((Particle)particles.get(i)).serializeParticle(serializer);
        }
        serializer.endElement();
    }
}
