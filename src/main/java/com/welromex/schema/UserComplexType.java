package com.welromex.schema;

import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.fsa.NonDeterminizedState;
import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
* Implements a user-defined Complex Type (Schema component) in a Saxon schema tree
*/


public class UserComplexType extends SchemaTypeImpl implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    private boolean debug = false;
    private boolean isAbstract = false;
    private boolean allContent = false;
    private AttributeGroupDecl attributes = null;   // the attributes defined directly (not inherited)
    private AttributeGroupDecl extendedAttributes = null;
    private int block = 0;
    private boolean complexContent = false;
    private boolean mixed = false;
    private TypeReference simpleContentTypeRef = null;
    private Particle particle;
    private Particle extendedParticle = null;
    // (if this is an extension, the particle includes the particle inherited from the base type)
    private boolean restricted = false;
    private boolean simpleContent = false;
    private boolean isEmpty = false;
    private FiniteStateMachine machine = new FiniteStateMachine(false);
    private boolean compiled = false;
    private Set extendedTypes;
    private Set assertions;

    /**
    * Constructor
    */

    public UserComplexType(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }

    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    /**
    * Set the finite state machine for validation
    */

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    public void addAttributeUse(AttributeUse attrDecl) {
        attributes.addAttributeUse(attrDecl);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroupRef) {
        attributes.addAttributeGroupReference(attrGroupRef);
    }

    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    /**
    * Get the attribute group, including all the attributes obtained from the base type
    * @return an AttributeGroupDecl, including attributes defined on the base type
    * @throws IllegalStateException if the method is called before the attribute group has been
    * computed using the {@link #makeCombinedAttributeGroup} method.
    */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        // Available only after makeCombinedAttributeGroup has succeeded, which validate and
        // elaborate both trigger.
        if (extendedAttributes==null) {
            throw new IllegalStateException("Extended attribute group has not been computed");
        }
        return extendedAttributes;
    }

    /**
     * Builds and caches the effective attribute group: the locally declared uses merged with those
     * of the base type. It returns false if local validation fails or the wildcard union is
     * inexpressible; with a compiler, the error is also reported. A null compiler skips local
     * validation and reporting. Once extendedAttributes is set, later calls return true at once,
     * so local changes made after that are not reflected.
     */
    private boolean makeCombinedAttributeGroup(SchemaCompiler compiler) throws SchemaException {
        if (extendedAttributes!=null) return true;
        if (getDerivationMethod() == DERIVE_BY_EXTENSION) {

            // validate the attribute group
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) return false;
            }

            SchemaType base = getBaseType();
            if (base==null) {
                extendedAttributes = attributes;
                return true;
            }
            if (base.isSimpleType()) {
                extendedAttributes = attributes;
                return true;
            }

            if (base instanceof UserComplexType) {
                // merge the attributes that are defined directly with any inherited from the base type
                boolean result = ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                if (!result) return false;
                extendedAttributes = new AttributeGroupDecl(getConfiguration());
                extendedAttributes.setLocator(this);
                // Local uses are added first, then every inherited use.
                Iterator iter = getAttributeGroup().getAttributeUses();
                while (iter.hasNext()) {
                    AttributeUse att = (AttributeUse)iter.next();
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeGroupDecl baseAtts =
                    ((UserComplexType)base).getCombinedAttributeGroup();
                iter = baseAtts.getAttributeUses();
                while (iter.hasNext()) {
                    AttributeUse att = (AttributeUse)iter.next();
                    extendedAttributes.addAttributeUse(att);
                }

                // Now for the wildcards
                AttributeWildcard baseWild = baseAtts.getAttributeWildcard(compiler);
                AttributeWildcard thisWild = attributes.getAttributeWildcard(compiler);
                // Wildcard rule under extension: if both types have a wildcard, the result is
                // their union. If only one has a wildcard, that one is used. If neither has one,
                // the combined group gets null.
                if (baseWild != null) {
                    if (thisWild != null) {
                        Wildcard union = Wildcard.makeUnion(thisWild.getWildcard(), baseWild.getWildcard());
                        if (union.isInexpressible()) {
                            if (compiler != null)  {
                                compiler.error("The union of this type's attribute wildcard with that of the base type is inexpressible", this);
                            }
                            return false;
                        }
                        AttributeWildcard newawc = new AttributeWildcard(union);
                        extendedAttributes.setAnyAttribute(newawc);
                    } else {
                        extendedAttributes.setAnyAttribute(baseWild);
                    }
                } else {
                    extendedAttributes.setAnyAttribute(thisWild);
                }
            } else {
                // the base is a Builtin type, so there are no base attributes
                extendedAttributes = attributes;
            }
            return true;
        } else {
            // this type restricts its base type

            // validate the attribute group
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) return false;
            }

            SchemaType base = getBaseType();
            // With no base type, the local group serves as the combined group unchanged.
            if (base==null) {
                extendedAttributes = attributes;
                return true;
            }
            extendedAttributes = new AttributeGroupDecl(getConfiguration());
            extendedAttributes.setLocator(this);

            // Restriction merges by fingerprint. Inherited non-prohibited uses go in first, then
            // local uses override them, and a local prohibited use removes the inherited one.
            // Example: the base declares a and b, and the derived type redeclares a and prohibits
            // b; the combined group holds only the derived a. A local prohibited use with no base
            // counterpart is kept in the map.
            IntHashMap map = new IntHashMap(20);
            if (base instanceof UserComplexType) {
                if (!((UserComplexType)base).makeCombinedAttributeGroup(compiler)) {
                    extendedAttributes = null;
                    return false;
                }
                AttributeGroupDecl baseAtts =
                    ((UserComplexType)base).getCombinedAttributeGroup();
                Iterator iter = baseAtts.getAttributeUses();
                while (iter.hasNext()) {
                    AttributeUse att = (AttributeUse)iter.next();
                    if (!att.isProhibited()) {
                        map.put(att.getFingerprint(), att);
                    }
                }
                iter = getAttributeGroup().getAttributeUses();
                while (iter.hasNext()) {
                    AttributeUse att = (AttributeUse)iter.next();
                    int key = att.getFingerprint();
                    AttributeUse old = (AttributeUse)map.get(key);
                    if (old != null) {
                        if (att.isProhibited()) {
                            map.remove(key);
                        } else {
                            map.put(key, att);
                        }
                    } else {
                        map.put(key, att);
                    }
                }
                Iterator iter2 = map.valueIterator();
                while(iter2.hasNext()) {
                    extendedAttributes.addAttributeUse((AttributeUse)iter2.next());
                }
                // Under restriction only this type's own wildcard carries over; the base wildcard
                // is not inherited.
                AttributeWildcard wat = getAttributeGroup().getAttributeWildcard(compiler);
                if (wat != null) {
                    extendedAttributes.setAnyAttribute(wat);
                }
            } else {
                // the base is a Builtin type, so there are no base attributes
                extendedAttributes = attributes;
            }
            return true;

        }
    }

    /**
     * Every user-defined ancestor of an extension type holds it here (see the end of the extension
     * checks in validate). Static queries on the ancestor can then also cover content that an
     * extension may add.
     */
    private void registerExtensionType(UserComplexType derived) {
        if (extendedTypes==null) {
            extendedTypes = new HashSet(5);
        }
        extendedTypes.add(derived);
    }

    private Iterator iterateExtensionTypes() {
        if (extendedTypes==null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return extendedTypes.iterator();
    }

    /**
    * Determine whether the type has a registered extension type (that is, whether there is
    * an already-declared complex type that is derived by extension from this complex type).
    */

    public boolean hasRegisteredExtension(UserComplexType extension) {
        return extendedTypes != null && extendedTypes.contains(extension);
    }

    /**
    * Get the "block" property
    * @return a bit-significant integer holding the value for the "block" property
    * of the type, which is a set of disallowed derivation methods.
    */

    public int getBlock() {
        return block;
    }

    /**
    * Determine whether the type is marked abstract="true"
    */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
    * Determine whether this is a simple type.
    * Always returns false in this class.
    */

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    /**
    * Determine whether this type has complex content
    */

    public boolean isComplexContent() {
        return complexContent;
    }

    /**
    * Determine whether this type has simple content
    */

    public boolean isSimpleContent() {
        return simpleContent;
    }

    /**
     * Say this type has simple content
     */

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    /**
    * Determine whether this type is an "all" type, that is, it has a particle
    * that is a model group with compositor "all"
    * @return boolean (true if this is an all content)
    */

    public boolean isAllContent() {
        return allContent;
    }

    /**
    * Method to compute isAllContent()
    * @return boolean (true if this is an all content)
    */

    public boolean computeIsAllContent() throws SchemaException {
        // Simple content is never all-content. An extension that adds no particle to an
        // all-content base counts as all-content itself.
        if (isSimpleContent()) return false;
        if (particle instanceof ModelGroupParticle) {
            if (((ModelGroupParticle)particle).getGroup().containsAll(true)) {
                allContent = true;
                return true;
            }
        }
        if (particle == null &&
            getDerivationMethod() == DERIVE_BY_EXTENSION &&
            getBaseType() instanceof ComplexType &&
            ((ComplexType)getBaseType()).isAllContent()) {
            allContent = true;
            return true;
        }
        allContent = false;
        return false;
    }

    /**
     * Returns the particle whose group is the xs:all group, or null if there is none. For an
     * extension with no particle of its own, the base's compositor is returned.
     */
    public ModelGroupParticle getAllCompositor() {
        if (particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)particle).getGroup();
            if (group instanceof AllModelGroup) {
                return (ModelGroupParticle)particle;
            } else if (group.containsAll(true)) {
                // the xs:all group is nested inside other groups: descend through the
                // first particle of each group until it is found
                ModelGroupParticle gpref = (ModelGroupParticle)particle;
                // The xs:all group is reached by always taking the first particle. The loop throws
                // IllegalStateException if it meets an empty group, a non-group particle, or a
                // return to the starting particle.
                while (true) {
                    Iterator iter = group.iterateParticles();
                    if (!iter.hasNext()) {
                        throw new IllegalStateException("Empty group");
                    }
                    Particle part = (Particle)iter.next();
                    if (part instanceof ModelGroupParticle) {
                        if (part==gpref) {
                            throw new IllegalStateException("Circular group");
                        }
                        gpref = (ModelGroupParticle)part;
                        group = gpref.getGroup();
                        if (group instanceof AllModelGroup) {
                            return gpref;
                        }
                    } else {
                        throw new IllegalStateException("Failure finding xs:all model group");
                    }
                }
            } else {
                return null;
            }
        } else if (particle == null &&
            getDerivationMethod() == DERIVE_BY_EXTENSION &&
            getBaseType() instanceof ComplexType &&
            ((ComplexType)getBaseType()).isAllContent()) {
            return ((UserComplexType)getBaseType()).getAllCompositor();
        } else {
            return null;
        }
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeRef = ref;
    }

    public TypeReference getSimpleContentTypeReference() {
        // Derived lazily from the base and cached in the field. A simple base supplies its own
        // reference; a user-defined complex base supplies its simple content reference.
        if (simpleContentTypeRef==null && isSimpleContent()) {
            SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base instanceof UserComplexType) {
                simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
            }
        }
        return simpleContentTypeRef;
    }

    public SimpleType getSimpleContentType() {
        TypeReference ref = getSimpleContentTypeReference();
        if (ref==null) return null;
        SimpleType simpleContentType = (SimpleType)ref.getTarget();
        // A SimpleTypeDefinition wrapper is unwrapped, so callers always receive the SimpleType it
        // holds.
        if (simpleContentType instanceof SimpleTypeDefinition) {
            simpleContentType = ((SimpleTypeDefinition)simpleContentType).getSimpleType();
        }
        return simpleContentType;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
    * Test whether this type is declared to have empty content
    */

    public boolean isEmptyContent() {
        return isEmpty;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    public void setBlock(int block) {
        this.block = block;
    }

    /**
    * Set whether the type is declared to have complex content
    */

    public void setComplexContent(boolean complexContent) {
        this.complexContent = complexContent;
    }

    /**
    * Set whether mixed content is allowed or not
    */

    public void setMixed(boolean isMixed) {
        mixed = isMixed;
    }

    /**
    * Test whether this type claims to have mixed content
    */

    public boolean isMixedContent() {
        return mixed;
    }

    public void setRestriction(boolean restricted) {
        this.restricted = restricted;
    }

    public void setParticle(Particle particle) throws SchemaException {
        this.particle = particle;
    }

    /**
     * Add an assertion to the Complex Type.
     * @param assertion the assertion to add.
     */
    
    public void addAssertion(Assertion assertion) {
        if (assertions==null) {
            assertions = new HashSet(4);
        }
        assertions.add(assertion);
    }

    /**
     * Test whether the complex type has any assertions that apply.
     * @return true if the Complex Type has any assertions defined that apply to
     * it, either because they were specified explicitly or because they are inherited
     * from base types.
     */
    
    public boolean hasAssertions() {
        return assertions!=null && !assertions.isEmpty();
    }

    /**
     * Get an iterator over the Assertions that have been registered with the Complex Type.
     * This includes assertions on the base type.
     * @return an iterator over assertions defined for this type.
     */
    
    public Iterator iterateAssertions() {
        if (assertions==null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return assertions.iterator();
        }
    }

    /**
     * Get a collection containing all the assertions that have been registered with the Complex Type.
     * This includes assertions on the base type.
     * @return a collection of assertions defined for this type.
     */
    
    public Set getAssertions() {
        if (assertions==null) {
            return Collections.EMPTY_SET;
        } else {
            return assertions;
        }
    }

    /**
    * Look for cycles, checking the type definition for any reference to simple or complex types
    * whose definitions have already been traced.
    */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The type is circular if it already appears among the types currently being traced. In
        // that case the error is reported and a SchemaException is thrown.
        for (int i=0; i<references.size(); i++) {
            if (((SchemaType)references.get(i)).isSameType(this)) {
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }

        // The push before following the base and the pop afterwards keep the stack holding only
        // the current chain of bases.
        references.push(this);

        // follow the base type, if it is user-defined
        getBaseTypeReference().tryToResolve(compiler);
        if (getBaseTypeReference().isResolved()) {
            SchemaType base = (SchemaType)getBaseTypeReference().getTarget();
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent)base).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    /**
    * Fixup references from this definition to other components
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 2 is set before references are followed, so a recursive fixup through a circular
        // reference skips the body. Any failure records status 4 and returns false, then and on
        // later calls.
        if (getFixupStatus()==4) {
            return false;
        }
        if (getFixupStatus()==0) {
            setFixupStatus(2);
            if (attributes != null) {
                boolean ok = attributes.fixup(compiler);
                if (!ok) {
                    setFixupStatus(4);
                    return false;
                }
            }

            if (simpleContentTypeRef != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleContentTypeRef, compiler);
                if (type==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    boolean ok = ((UserSchemaComponent)type).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
            
            if (getBaseTypeReference() != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                if (type==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    boolean ok = ((UserSchemaComponent)type).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
            
        }
        setFixupStatus(3);
        return true;
    }

    /**
    * validate the type definition
    * @param compiler The SchemaCompiler, used to report errors
    * @return true if validation is successful, false if not (and the error will already have been reported to the compiler)
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // A type whose fixup failed is never validated.
        if (getFixupStatus()==4) {
            return false;
        }
        // Any status already set returns at once, false for a type that failed; only the default
        // case does the work. VALIDATING is set on entry, before the particle, base type and simple
        // content type are validated. A re-entrant call reached through a circular reference
        // therefore returns true instead of recursing without end.
        switch (getValidationStatus()) {
            case VALIDATING:
                return true;
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            default:
                setValidationStatus(VALIDATING);
                if (particle != null) {
                    result &= particle.validate(compiler);
                    if (!result) {
                        setValidationStatus(INVALID);
                        return false;
                    }
                }

                // validate the base type
                if (getBaseTypeReference() != null) {
                    PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                    if (!getBaseTypeReference().isResolved()) {
                        setValidationStatus(INVALID);
                        return false;
                    }
                }

                SchemaType base = getBaseType();

                if (base instanceof UserComplexType) {

                    // have we suffered any circularities?
                    lookForCycles(new Stack(), compiler);

                    // now validate the base type
                    result &= ((UserComplexType)base).validate(compiler);

                    // Inherit assertions from base type.
                    
                    Iterator iter = ((UserComplexType)base).iterateAssertions();
                    while(iter.hasNext()) {
                        Assertion assertion = (Assertion)iter.next();
                        addAssertion(assertion);
                    }


                }

                // if this type has simple content

                if (isSimpleContent()) {
                    // If no simple content type was given, it comes from a simple base type, or
                    // from a base complex type that itself has simple content. A base with complex
                    // content is an error.
                    if (simpleContentTypeRef==null) {
                        if (base.isSimpleType()) {
                            simpleContentTypeRef = getBaseTypeReference();
                        } else if (base.isComplexType() && ((ComplexType)base).isSimpleContent()) {
                            simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
                        } else {
                            String err = "The complex type " + getDescription();
                            err += " has simple content but its base type has complex content";
                            compiler.error(err, this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                    }
                    SimpleType content = (SimpleType)PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler);
                    // A SimpleTypeDefinition is looked up by fingerprint in the prepared schema.
                    // If found, the reference is retargeted to the underlying SimpleType, so later
                    // calls to getSimpleContentType return it directly.
                    if (content instanceof SimpleTypeDefinition) {
                        int fp = content.getFingerprint();
                        SchemaType type = compiler.getPreparedSchema().getSchemaType(fp);
                        if (type!=null) {
                            // which must be a simple type
                            if (!type.isSimpleType()) {
                                String err = "The complex type " + getDescription();
                                err += " has simple content that references a complex type";
                                compiler.error(err, this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                            if (type instanceof SimpleTypeDefinition) {
                                type = ((SimpleTypeDefinition)type).getSimpleType();
                            }
                            getSimpleContentTypeReference().setTarget(type);
                        }
                        if (result) {
                            // we also need to validate the simple content type
                            if (getSimpleContentType() instanceof UserSimpleType) {
                                result &= ((UserSimpleType)getSimpleContentType()).validate(compiler);
                            }
                        }
                    }
                }

                // Attribute merging runs only after the earlier steps succeed. A true result
                // leaves extendedAttributes non-null, which the validate call on the next lines
                // needs.
                if (result) {
                    result &= makeCombinedAttributeGroup(compiler);
                }
                if (result) {
                    result &= extendedAttributes.validate(compiler);
                }

                if (getDerivationMethod() == DERIVE_BY_EXTENSION) {

                    // check that the namespace of the base type is not sealed

                    SchemaAwareConfiguration config = getConfiguration();
                    // A type cannot be extended once its namespace is sealed, because instance
                    // documents or compiled code may already depend on the type having no
                    // extensions.
                    if (config.isSealedNamespace(config.getNamePool().getURI(base.getNameCode()))) {
                        String err = "It is not possible to extend type " + base.getDescription();
                        err += " because that type has already been used for validating instance documents";
                        err += " or for compiling queries or stylesheets";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }


                    // check for derivation by extension: it is allowed unless the base type prohibits it
                    if (!base.allowsDerivation(DERIVE_BY_EXTENSION)) {
                        String err = "The complex type " + getDescription();
                        err += " is derived by extension, but the base type prohibits extension";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    // if the current type is empty + locally empty, let it take on all the properties
                    // of the base type

                    if (isLocallyEmpty() && isEmptyContent(base)) {
                        isEmpty = true;
                        particle = null;
                    }

                    // check that the derivation isn't illegally rendering content ambiguous

                    if (isAllParticle(particle) && !isEmptyContent(base)) {
                        String err = "The type " + getDescription() + " is defined with xs:all so it ";
                        err += "cannot be derived by extension from a non-empty type";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    if (!isLocallyEmpty() && base instanceof UserComplexType &&
                                isAllParticle(((UserComplexType)base).particle)) {
                        String err = "A type cannot be derived by extension from a type defined using xs:all";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }


                    if (isComplexContent() && base instanceof UserComplexType &&
                                    ((UserComplexType)base).isSimpleContent()) {
                        // A locally empty complex-content extension of a simple-content base is
                        // turned into simple content and validated again from the start. Status is
                        // reset to UNVALIDATED so the recursive call does not take the early return
                        // for VALIDATING.
                        if (isLocallyEmpty()) {
                            // redefine as simple content after all
                            setSimpleContent(true);
                            setComplexContent(false);
                            setValidationStatus(UNVALIDATED);
                            return validate(compiler);
                        }
                        String err = "The type " + getDescription() + " has complex content so it ";
                        err += "cannot be derived by extension from the complex type " +
                                    base.getDescription() + " which has simple content";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    if (isComplexContent() && base.isSimpleType()) {
                        String err = "The type " + getDescription() + " has complex content so it ";
                        err += "cannot be based on the simple type " +
                                        base.getDescription();
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    if (isSimpleContent() && !base.isSimpleType()) {
                        if (base instanceof AnyType) {
                            String err = "The type " + getDescription() + " has simple content so it ";
                            err += "cannot be derived by extension from xs:anyType";
                            compiler.error(err, this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                        if (!((ComplexType)base).isSimpleContent()) {
                            String err = "The type " + getDescription() + " has simple content so it ";
                            err += "cannot be derived by extension from the type " +
                                    base.getDescription() + " which has complex content";
                            compiler.error(err, this);
                            setValidationStatus(INVALID);
                            return false;
                        }
                    }

                    if (base.isComplexType()) {
                        // A mixed extension needs a base that is anyType, mixed or empty. An
                        // element-only extension with its own particle cannot extend a mixed base.
                        // A locally empty extension takes on mixed from its base.
                        if (isMixedContent()) {
                            // the base type must be xs:anyType, mixed or empty
                            if (!(base instanceof AnyType) && !((ComplexType)base).isMixedContent() &&
                            !((ComplexType)base).isEmptyContent()) {
                                String err = "The type " + getDescription() + " has mixed content, ";
                                err += "so its base type must have mixed or empty content";
                                compiler.error(err, this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        } else if (particle != null) {
                            // no mixed content specified in derived type
                            // element only, compatible with base type unless its base type defines mixed content
                            if (base instanceof ComplexType && ((ComplexType)base).isMixedContent()) {
                                String err = "The type " + getDescription() + " has element-only content, ";
                                err += "so it cannot be derived by extension from a type with mixed content";
                                compiler.error(err, this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        } else {
                            if (isLocallyEmpty()) {
                                if (base instanceof ComplexType && ((ComplexType)base).isMixedContent()) {
                                    setMixed(true);
                                }
                            }
                        }



                        // check consistency of attribute declarations

                        Iterator attributeIter = attributes.getAttributeUses();
                        while (attributeIter.hasNext()) {
                            AttributeUse au = (AttributeUse)(attributeIter.next());
                            int fp = au.getFingerprint();
                            SchemaType baseAttributes = base;
                            while(baseAttributes instanceof UserComplexType) {
                                int derivation = baseAttributes.getDerivationMethod();
                                SchemaType g = baseAttributes.getBaseType();
                                if (g != null && g instanceof UserComplexType && derivation == DERIVE_BY_RESTRICTION) {
                                    AttributeUse baseAttributeUse =
                                        ((UserComplexType)g).getCombinedAttributeGroup().getAttributeUse(fp);
                                    if (baseAttributeUse != null) {
                                        SchemaType original = baseAttributeUse.getAttributeDeclaration().getType();
                                        if (original != null) {
                                            SchemaType derived = au.getAttributeDeclaration().getType();
                                            // includes check that derived is a subtype of original:
                                            try {
                                                derived.checkTypeDerivationIsOK(original, 0);
                                            } catch (SchemaException se) {
                                                String err = "The type " + getDescription();
                                                err += " is derived by extension, and reintroduces";
                                                err += " attribute " + compiler.getNamePool().getClarkName(fp);
                                                err += " which was defined in the content model of the ancestor type ";
                                                err += g.getDescription() + " with an incompatible type. ";
                                                err += se.getMessage();
                                                compiler.error(err, this);
                                                setValidationStatus(INVALID);
                                                return false;
                                            }
                                        }
                                    }
                                }

                                baseAttributes = g;
                            }
                        }


                        if (particle != null) {

                            // The same ancestor walk is applied to every element name permitted by
                            // this type's own particle, comparing its type with the one in each
                            // restricted-from ancestor.
                            IntHashSet extensionElements = new IntHashSet(10);
                            particle.gatherAllPermittedElements(extensionElements, true);
                            IntIterator elementIter = extensionElements.iterator();
                            while (elementIter.hasNext()) {
                                int fp = elementIter.next();

                                SchemaType baseElements = base;
                                while(baseElements instanceof UserComplexType) {
                                    int derivation = baseElements.getDerivationMethod();
                                    SchemaType g = baseElements.getBaseType();
                                    if (g instanceof UserComplexType && derivation == DERIVE_BY_RESTRICTION) {
                                        SchemaType original = ((UserComplexType)g).getElementParticleType(fp);
                                        if (original != null) {
                                            SchemaType derived = particle.getElementParticleType(fp);
                                            // includes check that derived is a subtype of original:
                                            try {
                                                derived.checkTypeDerivationIsOK(original, 0);
                                            } catch (SchemaException se) {
                                                String err = "The type " + getDescription();
                                                err += " is derived by extension, and reintroduces";
                                                err += " element " + compiler.getNamePool().getClarkName(fp);
                                                err += " which was defined in the content model of the ancestor type ";
                                                err += g.getDescription() + " with an incompatible type. ";
                                                err += se.getMessage();
                                                compiler.error(err, this);
                                                setValidationStatus(INVALID);
                                                return false;
                                            }
                                        }
                                    }

                                    baseElements = g;
                                }

                            }
                        }

                        // register this as an extension type with the type(s) from which it is derived
                        if (base instanceof UserComplexType) {
                            SchemaType b = base;
                            while(b instanceof UserComplexType) {
                                ((UserComplexType)b).registerExtensionType(this);
                                b = b.getBaseType();
                            }
                        }
                    }
                }

                if (getDerivationMethod() == DERIVE_BY_RESTRICTION) {

                    // there is a 'restriction' element specifying a base type

                    // check for derivation by restriction: it is allowed unless the base type prohibits it
                    if (!base.allowsDerivation(DERIVE_BY_RESTRICTION)) {
                        String err = "The complex type " + getDescription() +
                        " is derived by restriction, but the base type prohibits restriction";
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    }

                    // A restriction with no local content is empty whatever the base allows.
                    if (isLocallyEmpty()) {
                        isEmpty = true;
                    }

                    if (base.isSimpleType()) {
                        String err = "The complex type " + getDescription();
                        err += " is defined as a restriction of the simple type ";
                        err += base.getDescription();
                        compiler.error(err, this);
                        setValidationStatus(INVALID);
                        return false;
                    } else if (base.isComplexType()) {
                        ComplexType cbase = (ComplexType)base;
                        boolean OK = false;

                        // Simple content restricting simple content requires the content types to
                        // derive validly; a missing type on either side is an error. Otherwise the
                        // base must be mixed and emptiable, and this type must name a simpleType
                        // whose base is neither absent nor anySimpleType.
                        if (isSimpleContent()) {
                            // restricting a simple content type
                            if (cbase.isSimpleContent()) {
                                // OK provided this is derived from the base type
                                SimpleType thisContent = getSimpleContentType();
                                SimpleType baseContent = cbase.getSimpleContentType();
                                String reason;
                                if (thisContent!=null && baseContent!=null) {
                                    reason = UserSimpleType.isTypeDerivationOK(thisContent, baseContent, 0);
                                } else {
                                    reason = "Cannot establish the simple content type";
                                }
                                if (reason != null) {
                                    String err = "The complex type " + getDescription();
                                    err += " has simple content of a type that is not validly derived from that " +
                                            "of the base type. " + reason;
                                    compiler.error(err, this);
                                    setValidationStatus(INVALID);
                                    return false;
                                }
                                OK = true;
                            }
                            if (!OK) {
                                // restricting a base type that has complex content. It must allow empty though.
                                if (!(cbase.isMixedContent())) {
                                    String err = "The complex type " + getDescription();
                                    err += " has simple content so its base type, if complex, must have mixed content";
                                    compiler.error(err, this);
                                    setValidationStatus(INVALID);
                                    return false;
                                }
                                if (!((ComplexType)base).isEmptiable()) {
                                    String err = "The complex type " + getDescription();
                                    err += " has simple content so its base type, if complex, must allow empty content";
                                    compiler.error(err, this);
                                    setValidationStatus(INVALID);
                                    return false;
                                }
                                SchemaType simpleContentBase = getSimpleContentType().getBaseType();
                                if (simpleContentBase==null || simpleContentBase instanceof AnySimpleType) {
                                    String err = "The complex type " + getDescription();
                                    err += " has simple content and its base type is a mixed complex type,"+
                                        " so it must specify a simpleType";
                                    compiler.error(err, this);
                                    setValidationStatus(INVALID);
                                    return false;
                                }
                            }
                        } else {
                            // not restricting a simple type
                            if (cbase.isSimpleContent()) {
                                String err = "The complex type " + getDescription();
                                err += " has complex content, but is derived by restriction from a base type that has simple content";
                                compiler.error(err, this);
                                setValidationStatus(INVALID);
                                return false;
                            }
                        }

                        if (isMixedContent() && (!((ComplexType)base).isMixedContent()) &&
                        !(base instanceof AnyType)) {
                            String err = "The complex type " + getDescription();
                            err += " has mixed content so its base type must also have mixed content";
                            compiler.error(err, this);
                            setValidationStatus(INVALID);
                            return false;
                        }

                        // A pointless wrapper is reduced: with no particles left the type becomes
                        // empty, and with exactly one, that particle replaces the wrapper.
                        if (particle != null) {
                            if (particle.isPointless(null)) {
                                List contentModel = ((ModelGroupParticle)particle).getGroup().getListOfParticles(true);
                                if (contentModel.isEmpty()) {
                                    particle = null;
                                    isEmpty = true;
                                } else if (contentModel.size()==1) {
                                    particle = (Particle)contentModel.get(0);
                                } else {
                                    SequenceModelGroup seq = new SequenceModelGroup();
                                    seq.setContentModel(contentModel);
                                }
                            } else if ((particle instanceof ModelGroupParticle) &&
                                        particle.getMinOccurs()==1 &&
                                        particle.getMaxOccurs()==1) {
                                ((ModelGroupParticle)particle).getGroup().getSimplifiedContentModel();
                            }
                        }



                        // check that this complex type is a valid restriction of the base type with respect to the content model

                        result &= isValidRestriction(base, compiler);
                    }

                }

                // Recomputed here because the particle may have been replaced or dropped above.
                allContent = computeIsAllContent();

                // compile the finite state machine
                if (result) {
                    // The state machine is built only when every check passed. VALIDATED or
                    // INVALID records the outcome for later calls.
                    compile(compiler);
                }

                setValidationStatus((result ? VALIDATED : INVALID));
                return result;
        }
    }

    private static boolean isAllParticle(Particle particle) {
        return particle instanceof ModelGroupParticle &&
        ((ModelGroupParticle)particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * Locally empty means one of: complex content with no particle, an empty sequence or all
     * group, or an empty choice with minOccurs 0. An empty choice with minOccurs of 1 or more is
     * not locally empty, and simple content never is.
     */
    private boolean isLocallyEmpty() {
        if ((! isSimpleContent()) && particle == null) {
            return true;
        }

        if ((! isSimpleContent()) && particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)particle).getGroup();
            if (group instanceof AllModelGroup || group instanceof SequenceModelGroup) {
                return group.isEmpty();
            } else if (group instanceof ChoiceModelGroup) {
                return group.isEmpty() && particle.getMinOccurs() == 0;
            }
        }
        return false;

    }

    private boolean isEmptyContent(SchemaType type) {
        return (type instanceof ComplexType) && ((ComplexType)type).isEmptyContent();
    }

    /**
    * Determine whether this is a valid restriction of its base type
    * (the "validate properties of a restriction component" rules in the XML schema specification, though
    * some of these rules are duplicated elsewhere in this class)
    */

    public boolean isValidRestriction(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        // anyType, and the type itself, accept this type as a restriction at once.
        if (base instanceof AnyType) {
            return true;
        } else if (this == base) {
            return true;
        } else {
            ComplexType cbase = (ComplexType)base;

            // check that any attributes defined in the sub-type are a restricted set

            if (!makeCombinedAttributeGroup(compiler)) {
                return false;
            }

            // The base's combined attributes and state machine are built on demand, because the
            // base may not have been validated yet. The attribute comparison and the subsumption
            // check below both read them.
            if (cbase instanceof UserComplexType) {
                UserComplexType ucbase = (UserComplexType)cbase;
                if (!ucbase.makeCombinedAttributeGroup(compiler)) {
                    return false;
                }
                if (!ucbase.compiled) {
                    ucbase.compile(compiler);
                }
            }

            if (cbase instanceof UserComplexType &&
                    !getCombinedAttributeGroup().isValidRestriction(((UserComplexType)cbase).getCombinedAttributeGroup(), compiler)) {
                compiler.error(
                    "The attributes of complex type " +
                    getDescription() +
                    " are not a restricted subset of the attributes of the type " +
                    base.getDescription(),
                    this);
                return false;
            }

            // check that the content model of this type is a valid restriction of its base type content model

            if (!compiled) {
                compile(compiler);
            }
            String subsumeError = isSubsumedBy(cbase, compiler);
            if (subsumeError == null) {
                return true;
            }
            compiler.error(
                    "The content model of the complex type " +
                    getDescription() +
                    " is not a valid restriction of the content model of the type " +
                    base.getDescription() + ". " + subsumeError,
                    this);
            return false;
        }
    }

    /**
    * Compile this type definition into a finite state machine, unless it is already compiled
    */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // compiled is set before any work is done, so a re-entrant call during compilation returns
        // at once. recompile and cancelValidation clear the flag.
        if (compiled) {
            return;
        }
        if (debug) {

            System.err.println("==== Compiling complex type " + getDescription());
            System.err.println("  simple content: " + isSimpleContent());
            System.err.println("  complex content: " + isComplexContent());
            System.err.println("  all content: " + isAllContent());
            System.err.println("  empty content: " + isEmptyContent());
            System.err.println("  emptiable: " + isEmptiable());
            System.err.println("  mixed content: " + isMixedContent());
            System.err.println("  base type: " + getBaseType().getDescription());
        }
        compiled = true;
        // Simple or empty content needs only an accepting initial state, so an element with no
        // child elements is accepted.
        if (isSimpleContent() || isEmptyContent()) {
            machine.getInitialState().setFinalState(true);   // this allows validation of empty content
        } else if (isAllContent()) {
            // xs:all content gets no state machine, but the extended particle is still built so
            // that getParticle returns it.
            makeExtendedParticle(compiler); // validation done for xs:all isn't finite-state
        } else {
            Particle extended = makeExtendedParticle(compiler);
            if (extended == null) {
                // to allow zero-length content
                machine.getInitialState().setFinalState(true);   // this allows validation of empty content
                return;
            }
            // The particle is compiled backwards from a single accepting state into a
            // nondeterministic machine. That machine is then determinized, and the result replaces
            // the field.
            NonDeterminizedState finalState = new NonDeterminizedState(machine);
            finalState.setFinalState(true);
            try {
                AutomatonState state =
                        FiniteStateMachine.compileParticle(compiler, extended, finalState, this, machine);
                machine.setInitialState(state);
                if (debug) {
                    System.err.println("==== NFSA for complex type " + getDescription());
                    machine.display();
                }
                machine = FiniteStateMachine.determinize(machine);
                if (debug) {
                    System.err.println("==== DFSA for complex type " + getDescription());
                    machine.display();
                }
            } catch (SchemaException err) {
                compiler.error("Error in complex type " + getDescription() +
                                        ": " + err.getMessage(), this);
                throw err;
            }

            if (particle != null) {
                particle.compile(compiler);
            }
        }

    }

    /**
    * Compile this type definition - used when the type has already been compiled but it is to be
    * recompiled after the addition of further definitions
    */

    public void recompile(SchemaCompiler compiler) throws SchemaException, ValidationException {
        if (debug) {
            System.err.println("Recompiling type " + getDescription());
        }
        // Clearing the flag forces compile to rebuild even if the type has already been compiled.
        compiled = false;
        compile(compiler);
    }

    public void cancelValidation() {
        // Both the validation status and the compiled flag are reset, so the next validate runs in
        // full and compiles again.
        setValidationStatus(UNVALIDATED);
        compiled = false;
    }

    public AutomatonState getInitialState() {
        return machine.getInitialState();
    }

    /**
    * Make an extended particle for this type. This is the particle that holds the content model,
    * after merging with any model that is inherited from the base type. If it has already been
    * computed, the existing particle is returned.
    */

    public Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException {
        // The first non-null result is cached and returned thereafter; a null result is recomputed
        // on each call. The cycle check runs before recursing into the base's extended particle,
        // so a circular base chain is reported rather than overflowing the stack.
        if (extendedParticle != null) {
            return extendedParticle;
        }
        if (compiler!=null) {
            lookForCycles(new Stack(), compiler);
        }
        if (getDerivationMethod() == DERIVE_BY_EXTENSION) {
            ComplexType cbase = (ComplexType)getBaseType();
            if (cbase instanceof UserComplexType) {
                // Extension content is the base's extended content followed by this type's
                // particle. Example: a base with (a, b) extended by (c) gives a sequence of the
                // base particle and c. A pointless wrapper is simplified: an empty result marks
                // the type empty, and a single member is used directly.
                SequenceModelGroup seq = new SequenceModelGroup();
                Particle base = ((UserComplexType)cbase).makeExtendedParticle(compiler);
                if (base != null) seq.addParticle(base);
                if (particle != null) seq.addParticle(particle);
                // simplify the model if the sequence wrapper is pointless
                if (seq.isPointless(null)) {
                    List contentModel = seq.getSimplifiedContentModel();
                    if (contentModel.isEmpty()) {
                        extendedParticle = null;
                        isEmpty = true;
                    } else if (contentModel.size() == 1) {
                        extendedParticle = (Particle)contentModel.get(0);
                    } else {
                        ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                        mgp.setTarget(seq);
                        extendedParticle = mgp;
                    }
                } else {
                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(seq);
                    extendedParticle = mgp;
                }
                return extendedParticle;
            } else if (cbase instanceof AnyType) {
                // Extending anyType is accepted only with no local content. It yields a lax
                // wildcard allowing any number of elements, including none; maxOccurs -1 is
                // treated as unbounded, as the checks in allSubsumes show.
                if (isLocallyEmpty()) {
                    ElementWildcard any = new ElementWildcard();
                    any.setMinOccurs(0);
                    any.setMaxOccurs(-1);
                    any.getWildcard().setProcessContents("lax");
                    extendedParticle = any;
                    return extendedParticle;
                } else {
                    setValidationStatus(INVALID);
                    String err = "xs:anyType cannot be extended, because any non-empty extension creates an ambiguity";
                    // Without a compiler there is nowhere to report the error, so it becomes an
                    // exception.
                    if (compiler == null) {
                        throw new IllegalStateException(err);
                    }
                    compiler.error(err, this);
                    extendedParticle = particle;
                    return particle;
                }
            } else {
                throw new IllegalStateException("Unknown implementation of ComplexType: " + cbase.getClass());
            }
        } else {
            if (particle == null) {
                extendedParticle = null;
                return extendedParticle;
            }

            Particle p = particle;
            // A group occurring exactly once that simplifies to a single member is replaced by
            // that member before the pointless-wrapper test.
            if ((p instanceof ModelGroupParticle) && p.getMinOccurs()==1 && p.getMaxOccurs()==1) {
                ModelGroup group = ((ModelGroupParticle)p).getGroup();
                if (group.getSimplifiedContentModel().size()==1) {
                    p = (Particle)(group.getSimplifiedContentModel().get(0));
                }
            }
            if (p.isPointless(null) && (p instanceof ModelGroupParticle)) {
                List contentModel = ((ModelGroupParticle)p).getGroup().getSimplifiedContentModel();
                if (contentModel.isEmpty()) {
                    extendedParticle = null;
                    isEmpty = true;
                } else if (contentModel.size()==1) {
                    extendedParticle = (Particle)contentModel.get(0);
                } else {
                    extendedParticle = p;
                }
            } else {
                extendedParticle = p;
            }
            return extendedParticle;
        }
    }

    /**
    * Get the content model particle for this type. (Null if the type has empty content)
    * @return the extended Particle, including any content model inherited from the base type
    */

    public Particle getParticle() {
        // This is null until makeExtendedParticle or elaborate has run, and also when the content
        // is empty.
        return extendedParticle;
    }

    /**
     * Test whether the content model of this complexType allows empty content.
     * @return true if there is no particle, or the particle is emptiable.
     */
    public boolean isEmptiable() {
        // The extended particle is used, so this answer depends on makeExtendedParticle or
        // elaborate having run.
        Particle p = getParticle();
        return (p == null || p.isEmptiable());
    }

    /**
     * Inner method to find the type of a named child element, including those defined using a wildcard
     * In general, this function gives only imprecise information about the allowable types of elements
     * whose names are determined by a wildcard. It gives better information for elements explicitly
     * permitted in the content model. If the child element is not permitted in the content model, the
     * function returns null.
     *
     * @param fingerprint the fingerprint of the element whose type is required.
     * @return the schema type of that element if it is known; null if unknown (because the name is not
     * defined in the schema, or because a new definition is being compiled)
     */

    public SchemaType getElementParticleType(int fingerprint) {
        // The type's own content model is tried first; extension types are consulted only when it
        // says nothing about the name. If extensions give different types, AnyType is returned,
        // since no single narrower type covers them all.
        Particle p = getParticle();
        SchemaType child = (p == null ? null : p.getElementParticleType(fingerprint));

        if (child != null) {
            return child;
        }

        Iterator iter = iterateExtensionTypes();
        while (iter.hasNext()) {
            UserComplexType ext = (UserComplexType)iter.next();
            SchemaType st = ext.getElementParticleType(fingerprint);
            if (st != null) {
                if (child == null) {
                    child = st;
                } else if (child != st) {
                    return AnyType.getInstance();
                }
            }
        }
        return child;
    }


    /**
     * Inner method to find the cardinality of a named child element, including those defined using a wildcard
     * In general, this function gives only imprecise information about the allowable cardinality of elements
     * whose names are determined by a wildcard. It gives better information for elements explicitly
     * defined in the content model.
     *
     * @param fingerprint the fingerprint of the element whose type is required
     * @return the cardinality, combined with that in any extension types
     * @see net.sf.saxon.value.Cardinality
     */

    public int getElementParticleCardinality(int fingerprint) {
        Particle p = getParticle();
        int baseCardinality;
        // With no particle the element cannot occur, so the starting cardinality is empty.
        if (p == null) {
            baseCardinality = StaticProperty.EMPTY;
        } else {
            baseCardinality = p.getElementParticleCardinality(fingerprint);
        }
        Iterator iter = iterateExtensionTypes();
        while (iter.hasNext()) {
            // Once the cardinality allows zero or more, no union can widen it, so the loop stops
            // early. With no extension types the particle's own cardinality is returned.
            if (baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return baseCardinality;
            }
            UserComplexType ext = (UserComplexType)iter.next();
            int extCardinality = ext.getElementParticleCardinality(fingerprint);
            baseCardinality = Cardinality.union(baseCardinality, extCardinality);
        }
        return baseCardinality;
    }

    public SchemaType getElementParticleType(int fingerprint, boolean considerExtensions) {
        if (considerExtensions) {
            return getElementParticleType(fingerprint);
        }
        Particle p = getParticle();
        return (p == null ? null : p.getElementParticleType(fingerprint));
    }

    public int getElementParticleCardinality(int fingerprint, boolean considerExtensions) {
        if (considerExtensions) {
            return getElementParticleCardinality(fingerprint);
        }
        Particle p = getParticle();
        return (p == null ? StaticProperty.EMPTY : p.getElementParticleCardinality(fingerprint));
    }

    /**
     * Ask whether the type allows attributes: an attribute use or an attribute wildcard
     */

    public boolean allowsAttributes() {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        try {
            return ag.getAttributeUses().hasNext() || ag.getAttributeWildcard(null) != null;
        } catch (SchemaException e) {
            return true;
        }
    }

    /**
    * Method to determine the type of an attribute. Sometimes returns a type
    * when in reality there is no fixed type. Used for static optimization.
    */

    public SchemaType getAttributeUseType(int fingerprint)
            throws SchemaException, ValidationException {

        // Throws IllegalStateException if the combined group has not been computed.
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(fingerprint);
        if (use != null) {
            return ((AttributeDecl)use.getTarget()).getType();
        } else {
            // Extension types are merged as in getElementParticleType; if they disagree, the
            // result is anySimpleType.
            SchemaType attType = null;
            Iterator iter = iterateExtensionTypes();
            while (iter.hasNext()) {
                UserComplexType ext = (UserComplexType)iter.next();
                SchemaType st = ext.getAttributeUseType(fingerprint);
                if (st != null) {
                    if (attType == null) {
                        attType = st;
                    } else if (attType != st) {
                        return AnySimpleType.getInstance();
                    }
                }
            }
            if (attType != null) {
                return attType;
            }

            // A name matched by the wildcard is typed by processContents. skip gives
            // anySimpleType. strict gives the global attribute declaration's type, or null if
            // there is none. lax falls back to anySimpleType when there is no global declaration.
            // With no wildcard, or no match, the result is null.
            AttributeWildcard awild = ag.getAttributeWildcard(null);
            if (awild==null) {
                return null;
            } else {
                Wildcard wild = awild.getWildcard();
                String uri = getConfiguration().getNamePool().getURI(fingerprint);
                if (wild.matches(uri)) {
                    if (wild.getProcessContents().equals("skip")) {
                        return AnySimpleType.getInstance();
                    } else if (wild.getProcessContents().equals("strict")) {
                        AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                        if (decl != null) {
                            return decl.getType();
                        } else {
                            return null;
                        }
                    } else {    // lax validation
                        AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                        if (decl != null) {
                            return decl.getType();
                        } else {
                            return AnySimpleType.getInstance();
                        }
                    }

                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Get the set of fingerprints of elements permitted as children of elements having
     * this complex type.
     * @param children On exit, this Set will contain the Integer fingerprints of the names
     * of distinct elements permitted as children.
     */

    public void gatherAllPermittedChildren(IntHashSet children) throws SchemaException {

        Particle p = getParticle();
        // Empty content permits no children, and in that case extension types are not consulted
        // either.
        if (p == null) {
            return;
        }

        p.gatherAllPermittedElements(children, false);

        if (extendedTypes != null) {
            Iterator ext = extendedTypes.iterator();
            while (ext.hasNext()) {
                UserComplexType uct = (UserComplexType)ext.next();
                uct.gatherAllPermittedChildren(children);
            }
        }
    }

    /**
     * Get the set of fingerprints of elements permitted as descendants of elements having
     * this complex type (also indirect descendants); a wildcard match is treated as matching
     * all element names.
     * @param descendants On exit, this Set will contain the Integer fingerprints of the names
     * of distinct elements that are permitted as descendants.
     */

    public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {

        Particle p = getParticle();
        if (p == null) {
            return;
        }

        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(permittedChildren);

        // A -1 in the set stands for a wildcard match of any element name. Once it is present,
        // listing further names adds nothing, so the method stops.
        if (permittedChildren.contains(-1)) {
            descendants.add(-1);
            return;
        }

        IntIterator child = permittedChildren.iterator();
        while (child.hasNext()) {
            int c = child.next();
            // Only names that are new to the set are expanded, which keeps recursion finite for
            // self-nesting content. A child whose type is a complex type other than a
            // UserComplexType may hold anything, so -1 is added.
            if (descendants.add(c)) {
                // if the child element is new, then add its descendants recursively..
                SchemaType childType = getElementParticleType(c);
                if (childType == null) {
                    throw new AssertionError("Child particle " + c + " not found");
                }
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType)childType).gatherAllPermittedDescendants(descendants);
                    } else {
                        descendants.add(-1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Test whether the content model of this complex type is subsumed by that of a given base type.
     * @param base the base type
     * @param compiler the schema compiler
     * @return a reason why the type is not subsumed, in generally human-readable form,
     * or null if it is subsumed
     */

    public String isSubsumedBy(ComplexType base, SchemaCompiler compiler) throws SchemaException {
        // anyType subsumes every type; Untyped subsumes none.
        if (base instanceof AnyType) {
            return null;
        }
        if (base instanceof Untyped) {
            return "Untyped does not subsume any other type";
        }

        return ((UserComplexType)base).subsumes(this, compiler);
    }

    /**
     * Does this type subsume another type? That is, is all content allowed by the sub type also
     * allowed by this type?
     * @param sub the subordinate type
     * @param compiler the Schema Compiler
     * @return a string explanation of why this type does not subsume the other; null if it does
     */

    private String subsumes(UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // Both types' all-content flags are refreshed before a strategy is chosen.
        computeIsAllContent();

        // Every assertion on the base must also be present on the derived type.
        if (!sub.getAssertions().containsAll(getAssertions())) {
            return "The assertions define on complex type "+getDescription()+" are not a subset of the assertions defined on the type "+sub.getDescription();
        }

        sub.computeIsAllContent();
        if (isAllContent()) {
            return allSubsumes(sub, compiler);
        } else if (sub.isAllContent()) {
            return subsumesAll(sub, compiler);
        }
        // Empty derived content is subsumed exactly when the base content is emptiable. Otherwise
        // the two state machines are compared.
        if (sub.isEmptyContent()) {
            if (isEmptiable()) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        } else {
            return FiniteStateMachine.subsumesMachine(machine, sub.machine, compiler);
        }
    }

    /**
     * This method is called when this type is an "all" model
     * @param sub the derived type
     * @param compiler the schema compiler
     * @return a reason why the derived type is not subsumed, or null if it is
     */

    public String allSubsumes(ComplexType sub, SchemaCompiler compiler) throws SchemaException {
        ModelGroupParticle all = getAllCompositor();
        // A pointless all compositor accepts any restriction.
        if (all.isPointless(null)) {
            return null;
        }
        if (sub instanceof UserComplexType) {
            Particle subp = ((UserComplexType)sub).makeExtendedParticle(compiler);
            // unwrap the particle if it's a spurious model group
            while((subp instanceof ModelGroupParticle) && subp.getMinOccurs()==1 &&
                    subp.getMaxOccurs()==1 &&
                    ((ModelGroupParticle)subp).getGroup().getSimplifiedContentModel().size()==1) {
                subp = (Particle)(((ModelGroupParticle)subp).getGroup().getListOfParticles(true).get(0));
            }
            if (subp instanceof ElementParticle) {
                // if the sub CT is a singular element
                if (all.getMinOccurs() > subp.getMinOccurs()) {
                    return "The derived type has a lower minOccurs than the base type";
                }
                if (all.getMaxOccurs() > 0 && all.getMaxOccurs() < subp.getMaxOccurs()) {
                    return "The derived type has a greater maxOccurs than the base type";
                }
                int fp = subp.getFingerprint();
                Iterator iter = all.getGroup().iterateParticles();
                boolean found = false;
                while (iter.hasNext()) {
                    ElementParticle p = (ElementParticle)iter.next();
                    if (p.getFingerprint() == fp) {
                       if (p.getMinOccurs() > subp.getMinOccurs()) {
                            return "Element " + compiler.getNamePool().getClarkName(p.getFingerprint()) +
                            " has a lower minOccurs in the derived type than in the base type";
                        } else if (p.getMaxOccurs() == -1 || (subp.getMaxOccurs() != -1 && p.getMaxOccurs() >= subp.getMaxOccurs())) {
                            found = true;
                        } else {
                             return "Element " + compiler.getNamePool().getClarkName(p.getFingerprint()) +
                            " has a greater maxOccurs in the derived type than in the base type";
                        }
                     } else if (p.getMinOccurs() == 1) {
                        return "Element " + compiler.getNamePool().getClarkName(p.getFingerprint()) +
                        " is mandatory in the base type, but is not included in the derived type";
                     }
                }
                if (found) {
                    return null;
                } else {
                    return "The base type does not allow element " + compiler.getNamePool().getClarkName(fp);
                }
            } else if (subp instanceof ModelGroupParticle) {
                ModelGroup subg =((ModelGroupParticle)subp).getGroup();
                if (subg instanceof AllModelGroup || subg instanceof SequenceModelGroup) {
                    if (all.getMinOccurs() > subp.getMinOccurs()) {
                        return "The derived type has a lower minOccurs than the base type";
                    }
                    if (all.getMaxOccurs() > 0 && all.getMaxOccurs() < subp.getMaxOccurs()) {
                        return "The derived type has a greater maxOccurs than the base type";
                    }
                    // Matched base elements are removed from the map, and whatever remains at the
                    // end must be optional. Example: base all(a, b with minOccurs 0) and derived
                    // sequence(a) passes, while base all(a, b) fails on b.
                    List baseParticles = all.getGroup().getListOfParticles(true);
                    IntHashMap baseElements = new IntHashMap(baseParticles.size());
                    for (int i=0; i<baseParticles.size(); i++) {
                        ElementParticle elementParticle = (ElementParticle)baseParticles.get(i);
                        baseElements.put(elementParticle.getFingerprint(), elementParticle);
                    }
                    List derivedParticles = subg.getListOfParticles(true);
                    for (int i=0; i<derivedParticles.size(); i++) {
                        if (derivedParticles.get(i) instanceof ElementParticle) {
                            ElementParticle derivedElement = (ElementParticle)derivedParticles.get(i);
                            ElementParticle baseElement = (ElementParticle)baseElements.get(derivedElement.getFingerprint());
                            if (baseElement==null) {
                                return "The derived type allows element " + compiler.getNamePool().getClarkName(derivedElement.getFingerprint()) +
                                        " but the base type does not";
                            } else if (derivedElement.getMinOccurs() < baseElement.getMinOccurs()) {
                                return "The derived type allows element " + compiler.getNamePool().getClarkName(derivedElement.getFingerprint()) +
                                        " to be absent, but the base type does not";
                            } else if (baseElement.getMaxOccurs() >= 0 &&
                                    derivedElement.getMaxOccurs() > baseElement.getMaxOccurs()) {
                                return "The derived type allows element " + compiler.getNamePool().getClarkName(derivedElement.getFingerprint()) +
                                        " to repeat a greater number of times than in the base type";
                            } else {
                                String err = elementParticleMatches(baseElement.getDeclaration(), derivedElement.getDeclaration(), compiler);
                                if (err != null) {
                                    return err;
                                } else {
                                     baseElements.remove(baseElement.getFingerprint());
                                     try {
                                        derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(baseElement.getDeclaration().getType(), baseElement.getDeclaration().getType().getBlock());
                                     } catch (SchemaException err1) {
                                        return "The type of element "+compiler.getNamePool().getClarkName(derivedElement.getFingerprint())+
                                                " in the derived type is not validly derived from the type of the corresponding element in the base type";
                                     }
                                }
                            }
                        } else {
                            // Nested groups or wildcards inside the derived content are rejected.
                            return "Where the base type uses xs:all, the derived type must be a sequence of element particles";
                        }
                    }
                    IntIterator rump = baseElements.keyIterator();
                    while(rump.hasNext()) {
                        ElementParticle ep = (ElementParticle)baseElements.get(rump.next());
                        if (ep.getMinOccurs() != 0) {
                            return "Element " + compiler.getNamePool().getClarkName(ep.getFingerprint()) +
                                " is mandatory in the base type, but is not included in the derived type";
                        }
                    }
                    return null;
                } else {
                    return "A complex type defined using a choice cannot be validly derived from one using 'all'";
                }
            } else if (subp instanceof ElementWildcard) {
                return "A complex type defined using 'any' cannot be validly derived from one using 'all'";
            } else {
                throw new AssertionError("Unknown particle " + subp.getClass());
            }
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Compares one derived element declaration with the base declaration of the same name. Returns
     * a reason string, or null if the derived declaration is acceptable.
     */
    private String elementParticleMatches(ElementDecl base, ElementDecl sub, SchemaCompiler compiler) {
            SchemaType baseType = base.getType();
            SchemaType subType = sub.getType();
            if (sub.isNillable() && !base.isNillable()) {
                return "Element in derived type is nillable but element in base type is not";
            }
            if (base.getFixedValue() != null) {
                if (sub.getFixedValue() == null) {
                    return "Element in base type has a fixed value, but element in derived type does not";
                }
                if (!(sub.getFixedValue().getSchemaComparable().equals(
                        base.getFixedValue().getSchemaComparable()))) {
                    return "Element in derived type has a different fixed value from element in base type";
                }
            }
            boolean elementTypeOK = true;
            if (subType.isSimpleType()) {
                String reason = UserSimpleType.isTypeDerivationOK((SimpleType)subType, baseType, 0);
                elementTypeOK = (reason == null);
            } else {
                // Walks up the derived type's base chain through restriction steps until the base
                // type is found. Meeting an extension step, or running past the top of the chain,
                // fails.
                do {
                    if (baseType.isSameType(subType)) {
                        break;
                    }
                    if (subType.getDerivationMethod() != DERIVE_BY_RESTRICTION) {
                        elementTypeOK = false;
                        break;
                    }
                    subType = subType.getBaseType();
                } while (subType != null);
                elementTypeOK = elementTypeOK && (subType != null);
            }
            if (!elementTypeOK) {
                return "Type of element in restricted content model is not derived by restriction from the type of the corresponding element in base content model";
            }
            if (base.getFixedValue() != null) {
                if (!(base.getFixedValue().getSchemaComparable().equals(
                        sub.getFixedValue().getSchemaComparable()))) {
                    return "Fixed value of element in base content model is not reflected in the corresponding element of the restricted content model";
                }
            }

                // check identity constraints
                // constraints in the base are a subset of those in the derived
            HashSet baseUniqueSet = new HashSet(4);
            HashSet baseKeySet = new HashSet(4);
            HashSet baseKeyRefSet = new HashSet(4);
            Iterator baseConstraints = base.getIdentityConstraints();
            while (baseConstraints.hasNext()) {
                IdentityConstraint ic = (IdentityConstraint)baseConstraints.next();
                if (ic instanceof Unique) {
                    baseUniqueSet.add(ic);
                } else if (ic instanceof Key) {
                    baseKeySet.add(ic);
                } else if (ic instanceof KeyRef) {
                    baseKeyRefSet.add(ic);
                }
            }
            HashSet subUniqueSet = new HashSet(4);
            HashSet subKeySet = new HashSet(4);
            HashSet subKeyRefSet = new HashSet(4);
            Iterator subConstraints = sub.getIdentityConstraints();
            while (subConstraints.hasNext()) {
                IdentityConstraint ic = (IdentityConstraint)subConstraints.next();
                if (ic instanceof Unique) {
                    subUniqueSet.add(ic);
                } else if (ic instanceof Key) {
                    subKeySet.add(ic);
                } else if (ic instanceof KeyRef) {
                    subKeyRefSet.add(ic);
                }
            }

            // Identity constraints are compared only by their count of each kind. When the base
            // has any, a warning says compatibility was not verified.
            if (baseUniqueSet.size() > subUniqueSet.size()) {
                return "The element in the base type has an xs:unique constraint that is not present in the restricted type";
            }
            if (baseKeySet.size() > subKeySet.size()) {
                return "The element in the base type has an xs:key constraint that is not present in the restricted type";
            }
            if (baseKeyRefSet.size() > subKeyRefSet.size()) {
                return "The element in the base type has an xs:keyref constraint that is not present in the restricted type";
            } else {
                if (baseUniqueSet.size() + baseKeySet.size() + baseKeyRefSet.size() > 0) {
                    compiler.warning("Saxon is not able to verify that the identity constraints in element " +
                            Err.wrap(sub.getDisplayName()) +
                            " are compatible with those in the the base type", sub);
                }
            }

            // Every bit set in the base's block must also be set in the derived block. Example:
            // base 3 and derived 1 gives 3 & ~1 = 2, so the derivation is rejected.
            if ((base.getBlock() & (~(sub.getBlock()))) != 0) {
                 return "Disallowed substitutions of element in restricted content model (@block) must be a superset of those in the base content model";
            }
            return null;
    }

    /**
     * A derived xs:all can restrict only a base whose extended particle is a wildcard. Each
     * element's namespace must match that wildcard, and the summed occurrence bounds must fit its
     * range. Example: particles 1..1 and 0..1 give min 1 and max 2.
     */
    public String subsumesAll(UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        AllModelGroup subAll = (AllModelGroup)sub.getAllCompositor().getGroup();
        Particle base = makeExtendedParticle(compiler);
        if (base instanceof ElementWildcard) {
            int min = 0;
            int max = 0;
            Iterator iter = subAll.iterateParticles();
            while (iter.hasNext()) {
                ElementParticle p = (ElementParticle)iter.next();
                min += p.getMinOccurs();
                max += p.getMaxOccurs();
                String uri = compiler.getNamePool().getURI(p.getFingerprint());
                if (!((ElementWildcard)base).getWildcard().matches(uri)) {
                    return "The base type does not allow elements in " +
                            ("".equals(uri) ? "no namespace" : "namespace "+uri);
                }
            }
            if (min < base.getMinOccurs()) {
                return "The base type allows fewer elements to appear than the base type requires in its minOccurs";
            }
            if (base.getMaxOccurs() >= 0 && max > base.getMaxOccurs()) {
                return "The base type allows more elements to appear than the base type permits in its maxOccurs";
            }
            return null;
        } else {
           return "A type using xs:all cannot be validly derived from this base type";
        }
    }


    /**
     * Analyze an expression to see whether it violates the rules of this complex type.
     * This is a non-trivial operation to perform statically, so we do the best we can
     * without introducing false negatives: if an expression is rejected at compile time
     * then it certainly would have failed at run-time, but not vice versa.
     * @param expression                      The expression that delivers the content
     * @param kind                         The node kind whose content type is being analyzed
     *                                     (parent element or document node)
     * @throws net.sf.saxon.trans.XPathException if the expression doesn't satisfy the rules of the complex type.
     */
    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
            throws XPathException {
        expression.checkPermittedContents(this, env, false);
    }

	/**
	* Get the typed value of a node that is annotated with this schema type.
     * @param node - the node whose typed value is required
	* @return an iterator over the atomic values that make up the typed value.
    * @throws net.sf.saxon.trans.XPathException if the node has element-only content
	*/

	public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
		// Simple content delegates to the content type. Mixed content yields the string value as
		// xs:untypedAtomic, and is tested before empty content. Empty content yields an empty
		// sequence.
		if (isSimpleContent()) {
        	try {
                return getSimpleContentType().getTypedValue(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            return SingletonIterator.makeIterator(new UntypedAtomicValue(node.getStringValueCS()));
		} else if (isEmptyContent()) {
			return EmptyIterator.getInstance();
        } else {
			// Element-only content has no typed value, so a type error with code FOTY0012 is
			// raised.
			XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
			err.setErrorCode("FOTY0012");
			err.setIsTypeError(true);
			throw err;
		}
	}

    /**
    * Get the typed value of a node that is annotated with this schema type.
    * @param node the node whose typed value is required
    * @return the atomized value
    * @exception XPathException if the node has element-only content
    */

    public Value atomize(NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            try {
                return getSimpleContentType().atomize(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            return new UntypedAtomicValue(node.getStringValueCS());
        } else if (isEmptyContent()) {
            return EmptySequence.getInstance();
        } else {
            XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
            err.setErrorCode("FOTY0012");
            err.setIsTypeError(true);
            throw err;
        }
    }

    /**
    * Check whether this complex type is validly derived from another type, according
    * to the rules in Schema Part 1, sections 3.4.6 (Type-Derivation OK (Complex))
    * and 3.14.6 (Type Derivation OK (Simple)).
    * @param derived The complex type whose derivation is being tested
    * @param base The type from which it is derived
    * @param block Derivations that are blocked (e.g. by the element declaration)
    * @throws SchemaException if derivation is not allowed
    */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block)
    throws SchemaException {
        // The same type always succeeds, without the block check. Otherwise a derivation method
        // with any bit in block is rejected before the chain is walked.
        boolean sameType = derived.isSameType(base);
        if (!sameType && (derived.getDerivationMethod() & block) != 0) {
            throw new SchemaException("Derivation of the requested type " +
                    derived.getDescription() +
                    " is blocked either by the base type " + derived.getDescription() +
                    " or by the element declaration");
        }
        if (sameType) return;

        SchemaType baseTypeOfD = derived.getBaseType();
        // A missing base is treated as anyType. Reaching anyType without matching the target type
        // means the types are not derived from one another.
        if (baseTypeOfD==null) baseTypeOfD = AnyType.getInstance();
        if (base.isSameType(baseTypeOfD)) {
            // OK, they are validly derived
            return;
        } else if (baseTypeOfD == AnyType.getInstance()) {
            throw new SchemaException("The requested type " + derived.getDescription() +
                    " is not derived from the declared type " + base.getDescription());
        } else {
            // compare the base type of D against B, recursively
            if (baseTypeOfD.isComplexType()) {
                try {
                    checkTypeDerivation((ComplexType)baseTypeOfD, base, block);
                } catch (SchemaException err) {
                    throw new SchemaException("The requested type " + derived.getDescription() +
                        " is not validly derived from the declared type " + base.getDescription());
                }
            } else {
                String err = UserSimpleType.isTypeDerivationOK((SimpleType)baseTypeOfD, base, block);
                if (err != null) {
                    throw new SchemaException("The requested type " + derived.getDescription() +
                        " is not validly derived from the declared type " + base.getDescription() +
                        ". " + err);
                }
            }
        }
    }

    /**
     * Elaborate the type, by precomputing information that is needed at run-time.
     */

    public void elaborate() throws SchemaException {
        // Take the particle as the extended particle, and compute the combined attribute group
        extendedParticle = particle;
        // Null compiler: the attribute merge skips local validation and reports no errors.
        makeCombinedAttributeGroup(null);
    }

    /**
     * Serialize this object to a serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {

        String id = serializer.getId(this, true);

        serializer.startElement("complexType");
        serializer.emitAttribute("id", id);

        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        // Each final bit is written as its name, in a fixed order. Example: extension and
        // restriction emit "extension restriction".
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & DERIVE_BY_SUBSTITUTION) != 0) {
                ex = "substitution";
            }
            if ((finalProhibitions & DERIVE_BY_EXTENSION) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "extension";
            }
            if ((finalProhibitions & DERIVE_BY_RESTRICTION) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "restriction";
            }
            if ((finalProhibitions & DERIVATION_LIST) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "list";
            }
            if ((finalProhibitions & DERIVATION_UNION) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            // Only the extension and restriction bits of block are written.
            if ((block & DERIVE_BY_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & DERIVE_BY_RESTRICTION) != 0) {
                dis = dis + (dis.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("derivationMethod", (getDerivationMethod() == DERIVE_BY_EXTENSION) ? "extension" : "restriction");


        serializer.emitAttribute("abstract", isAbstract() ? "true" : "false");

        String variety;
        // Precedence order: empty content is reported before simple content, which is reported
        // before complex content.
        if (isEmptyContent()) {
            variety = "empty";
        } else if (isSimpleContent()) {
            variety = "simple";
        } else if (isComplexContent()) {
            if (isMixedContent()) {
                variety = "mixed";
            } else {
                variety = "element-only";
            }
        } else {
            System.err.println("** No known variety for type " + getDescription());
            variety = "unknown";
        }
        serializer.emitAttribute("variety", variety);

        if (isSimpleContent()) {
            SimpleType st = getSimpleContentType();
            serializer.emitAttribute("simpleType", serializer.getTypeLink(st));
        }

        // Attributes, the particle and the state machine are written only for complex content.
        if (isComplexContent()) {
            getAttributeGroup().serializeContents(serializer);
            Particle particle = getParticle();
            if (particle != null) {
                particle.serializeParticle(serializer);
            }

            if (machine.getInitialState() != null) {
                machine.serialize(serializer);
            }
        }

        if (hasAssertions()) {
           Iterator iter = iterateAssertions();
           while(iter.hasNext()) {
                Assertion assertion = (Assertion)iter.next();
                serializer.startElement("assertion");
                serializer.emitNamespaceContext(assertion.getNamespaceContext());
                serializer.emitAttribute("test", assertion.getConditionText());
                serializer.emitAttribute("xml:base", assertion.getBaseURI());
                serializer.endElement();
           }
        }


        serializer.endElement();
    }

}
