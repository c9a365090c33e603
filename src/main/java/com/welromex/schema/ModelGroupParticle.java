/*
 * Stands for a reference to a named model group inside a content model, found by fingerprint in
 * the group symbol space. tryToResolve looks the fingerprint up first in the schema being compiled
 * and then in the configuration's super schema, and fixup adds a cycle check through
 * lookForCycles. Once resolved, the type, cardinality and permitted-element queries delegate to
 * the referenced ModelGroup, and cardinality is scaled by this particle's own occurrence bounds.
 * The delegating methods reach the group through getTarget, which throws
 * UnresolvedReferenceException while the target is null.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
  * This class represents particle in a content model that corresponds to an 
  * invocation of a model group.
  */

public class ModelGroupParticle extends Particle implements ComponentReference, UserSchemaComponent {

    /**
     * Fingerprint of the referenced group's name; it is the key used for resolution and in the
     * circularity message.
     */
    private int fingerprint;

    public ModelGroupParticle(SchemaAwareConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }
    
    public boolean isResolved() {
        return target!=null;
    }

    public ModelGroup getGroup() throws UnresolvedReferenceException {
        return (ModelGroup)getTarget();
    }

    public void setFingerprint(int fingerprint) {
      this.fingerprint = fingerprint;
    }

    public int getFingerprint() {
      return fingerprint;
    }

    public int getSymbolSpace() {
        // symbol space for model group definitions
        return SymbolSpace.GROUP;
    } 
    
    /**
     * A particle with minOccurs 0 is emptiable without looking at the group; otherwise it is
     * emptiable only if the group can match nothing.
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        if (getMinOccurs()==0) {
            return true;
        } else {    
            return getGroup().isEmptiable();
        }
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Null means the reference could not be resolved, so the status becomes 4 and the cycle
        // check is skipped.
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler);
        if (decl==null) {
            setFixupStatus(4);
            return false;
        }

        // check that the group definition is not circular
        lookForCycles(new Stack(), compiler);
        setFixupStatus(3);

        return true;
    }

    /**
     * Check the definitions of a named model group and its descendants, in case the model group is circular.
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException,
            UnresolvedReferenceException {
        // Finding this particle already on the stack means the walk through nested groups came
        // back to it, as when group A contains a reference to A.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) + " is circular";
            throw new SchemaException(err);
        } else {
            tryToResolve(compiler);
            if (isResolved()) {
                getGroup().lookForCycles(references, compiler);
            }
        }
    }

    /**
    * Get the object referenced by this reference, failing if the reference has not been resolved.
    */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        } else {
            return target;
        }
    }
    
    public void tryToResolve(SchemaCompiler compiler) {
        if (target==null) {
            target = compiler.getPreparedSchema().getGroup(getFingerprint());
        }
        // A group not found in the schema being compiled is looked up in the super schema.
        if (target==null)
            target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
    }

    public boolean isPointless(ModelGroup container) {
        // Only an exactly-once reference to a pointless group is pointless, because any other
        // bounds change the occurrence count.
        return ((getMinOccurs()==1) && (getMaxOccurs()==1) && ((ModelGroup)getTarget()).isPointless(container));
    }

    public SchemaType getElementParticleType(int fingerprint) {
        return getGroup().getElementParticleType(fingerprint);
    }

    public int getElementParticleCardinality(int fingerprint) {
        int card = getGroup().getElementParticleCardinality(fingerprint);
        // The group's cardinality for the element is combined with this particle's bounds, so an
        // element that occurs once in a group this particle repeats gets a repeating cardinality.
        return Cardinality.multiply(card, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        switch (getValidationStatus()) {
            case VALIDATING:
                return false;

            case VALIDATED:
                return true;

            case INVALID:
                return false;

            default:
                ModelGroup decl = (ModelGroup)PreparedSchema.validateReference(this,compiler);
                if (isResolved()) {
                    boolean result = decl.validate(compiler);
                    // maxOccurs -1 means unbounded, and any reference allowed more than once gets
                    // the check below.
                    if (result && (getMaxOccurs()==-1 || getMaxOccurs()>1)) {
                        List particles = decl.getListOfParticles(false);
                        if (!particles.isEmpty()) {
                            Particle first = (Particle)particles.get(0);
                            // The repeated group is rejected when the first particle in its list
                            // is itself a group particle whose term is an all group.
                            if (first instanceof ModelGroupParticle) {
                                if (first.getTerm() instanceof AllModelGroup) {
                                    compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                                    result = false;
                                }
                            }
                        }
                    }
                    return result;
                }

                // Reached only when the reference could not be resolved.
                setValidationStatus(INVALID);
                return false;
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup)getTarget()).compile(compiler);
    }

    public Term getTerm() {
        return getGroup();
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", ""+getMinOccurs());
        serializer.emitAttribute("maxOccurs", (getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs()));
        // A named group definition is written as an id reference; any other group is serialized
        // inline inside this element.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }


}
