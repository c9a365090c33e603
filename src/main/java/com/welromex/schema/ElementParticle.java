/*
 * Represents one occurrence of an element declaration inside a content model, holding a name code
 * and a target that points to an ElementDecl. setReference binds the target, fixup resolves the
 * declaration and fixes it up, and validate checks it. compile then compiles the element's complex
 * type, but only after a successful validate. Queries by fingerprint answer both for the
 * referenced element and for each member of its substitution group, which is how the particle
 * reports permitted names, their types and their cardinality to the enclosing model group.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
  * This class represents an element declaration that appears as a particle within a model group
  */

public class ElementParticle extends Particle implements UserSchemaComponent {

    /**
     * Both bounds default to 1, so an element given no explicit bounds must appear exactly once;
     * callers set other bounds afterwards.
     */
    public ElementParticle(SchemaAwareConfiguration config, SourceLocator locator) {
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        // symbol space for element declarations
        symbolSpace = SymbolSpace.ELEMENT;
    }

    /**
     * The name is looked up in the name pool from the name code, so it is only meaningful after
     * setNameCode or setReference has run.
     */
    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Taken from the resolved declaration, so this throws UnresolvedReferenceException while the
     * reference is unresolved.
     */
    public String getNamespaceURI() {
        return getDeclaration().getTargetNamespace();
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    /**
    * Provide the global element declaration to be referenced by this particle
    * @param declaration the element declaration that is being pointed to.
    */

    public void setReference(ElementDecl declaration) {
        // The name code is copied before the target is set, so the name-based lookups and the
        // declaration refer to the same element.
        setNameCode(declaration.getNameCode());
        setTarget(declaration);
    }

    /**
     * Only minOccurs 0 makes it emptiable; unlike a group particle it does not look into its term,
     * because one element occurrence cannot match nothing.
     */
    public boolean isEmptiable() {
        return (getMinOccurs()==0);
    }

    /**
     * Always false, so an element particle is never reported as pointless to its container.
     */
    public boolean isPointless(ModelGroup container) {
        return false;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Resolution and the declaration's own fixup run only from status 0: the status becomes 2
        // while this is in progress and 4 when the reference cannot be resolved. Any other
        // starting status skips straight to setting 3 and returning true.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this,compiler);
            if (decl==null) {
                setFixupStatus(4);
                return false;
            }
            // The result is ANDed, so a failed fixup of the declaration makes this particle's
            // fixup fail, though the status is still set to 3.
            result &= decl.fixup(compiler);
        }
        setFixupStatus(3);
        return result;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // VALIDATING and VALIDATED return true without rechecking. INVALID and INCOMPLETE repeat an
        // earlier failure without reporting the error again.
        switch (getValidationStatus()) {
            case VALIDATING:
                return true;

            case VALIDATED:
                return true;

            case INVALID:
            case INCOMPLETE:
                return false;

            default:
                // Resolution is retried before anything is reported. An unresolved reference is
                // reported once and marked INCOMPLETE, so later calls return false silently.
                if (! isResolved()) {
                    tryToResolve(compiler);
                    if (! isResolved()) {
                        String err = "Element " + Err.wrap(getDisplayName()) + " is referenced, but has not been declared";
                        compiler.error(err, this);
                        setValidationStatus(INCOMPLETE);
                        return false;
                    }
                }
        }

        // start validating
        setValidationStatus(VALIDATING);
        // The status is set to VALIDATING before this call, so a recursive reference back to this particle
        // through the element's type returns true instead of looping.
        boolean result = (getDeclaration()).validate(compiler);
        setValidationStatus(result ? VALIDATED : INVALID);
        return result;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Only a particle whose validation succeeded reaches VALIDATED, so this does nothing before
        // validate or after a failed validate.
        if (getValidationStatus() != VALIDATED) {
            return;
        }
        // Only complex types are compiled here; a simple-typed element has nothing compiled by
        // this method.
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
          UserComplexType complexType = (UserComplexType)type;
          complexType.compile(compiler);
        }
    }

    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * The fingerprint is matched against this particle's own name first and then against each
     * substitution group member, returning that member's own type. For example, if head A has
     * member B, asking for B's fingerprint returns B's type, not A's. Null means the element is
     * not permitted by this particle.
     */
    public SchemaType getElementParticleType(int fingerprint) {
        ElementDecl decl;
        try {
            decl = (ElementDecl)getTarget();
            if (fingerprint==(nameCode&NamePool.FP_MASK)) {
                return decl.getType();
            } else {
                Set subsGroup = decl.getSubstitutionGroupMembers();
                for (Iterator iter=subsGroup.iterator(); iter.hasNext();) {
                    ElementDecl mem = (ElementDecl)iter.next();
                    if (mem.getFingerprint()==fingerprint) {
                        return mem.getType();
                    }
                }
            }
            return null;
        } catch (UnresolvedReferenceException err) {
            // An unresolved reference is rethrown unchecked, so callers get a runtime failure
            // rather than a null result.
            throw new IllegalStateException(err.getMessage());
        }
    }

    /**
     * Substitution group members share the particle's occurrence bounds, so a direct match and a
     * member match both give the cardinality computed from minOccurs and maxOccurs.
     */
    public int getElementParticleCardinality(int fingerprint) {
        if (fingerprint==(nameCode&NamePool.FP_MASK)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl)getTarget();
        Set subsGroup = decl.getSubstitutionGroupMembers();
        for (Iterator iter=subsGroup.iterator(); iter.hasNext();) {
            ElementDecl mem = (ElementDecl)iter.next();
            if (mem.getFingerprint()==fingerprint) {
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        // empty cardinality: the element is not allowed by this particle
        return StaticProperty.EMPTY;
    }

    /**
     * Adds the fingerprints of the element and of every substitution group member. Each name code
     * is masked with FP_MASK, which drops the prefix bits and leaves the fingerprint that callers
     * compare against.
     */
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        ElementDecl decl;
        try {
            decl = (ElementDecl)getTarget();
            result.add(nameCode&NamePool.FP_MASK);
            Set subsGroup = decl.getSubstitutionGroupMembers();
            for (Iterator iter=subsGroup.iterator(); iter.hasNext();) {
                ElementDecl mem = (ElementDecl)iter.next();
                result.add(mem.getNameCode()&NamePool.FP_MASK);
            }
        } catch (UnresolvedReferenceException err) {
            throw new IllegalStateException(err.getMessage());
        }

    }

    public String toString() {
        return "ElementParticle " + getName();
    }


    /**
     * A maxOccurs below zero, such as -1, is written as "unbounded". The target is written as an
     * id reference rather than inline.
     */
    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", ""+getMinOccurs());
        serializer.emitAttribute("maxOccurs", (getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }


}
