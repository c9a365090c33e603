package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.trans.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * A user-defined union type
 */

public class UserUnionType extends UserSimpleType {

    /**
     * Holds TypeReference objects in declaration order. The order matters because validation and
     * typed-value construction both use the first member that accepts a value.
     */
    private List memberTypeReferences = null;

    public UserUnionType(SchemaAwareConfiguration config) {
        setConfiguration(config);
        memberTypeReferences = new ArrayList(3);
    }

    /**
     * Get the common atomic type of the values allowed by this type. This will be some built-in
     * atomic type. If the type does not permit atomic values, return anyAtomicValue. If it allows
     * atomic values of more than one type, return the nearest supertype of these types (in the
     * built-in type hierarchy). If it allows atomic values from more than one primitive type,
     * return anyAtomicType.
     * @return the common atomic type of the permitted values.
     */

    public AtomicType getCommonAtomicType() {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        // Needs at least one member, since get(0) throws on an empty list.
        SchemaComponent target = ((TypeReference)memberTypeReferences.get(0)).getTarget();
        AtomicType a = ((SimpleType)target).getCommonAtomicType();
        for (int i=1; i<memberTypeReferences.size(); i++) {
            TypeReference typeReference = (TypeReference)memberTypeReferences.get(i);
            AtomicType b = ((SimpleType)typeReference.getTarget()).getCommonAtomicType();
            // Folds the members pairwise. For example, xs:integer and xs:decimal give xs:decimal,
            // while xs:integer and xs:string give anyAtomicType.
            ItemType u = Type.getCommonSuperType(a, b, th);
            // Once anyAtomicType is reached no later member can narrow it, so the loop stops
            // early.
            if (u.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                return (AtomicType)u;
            }
            // The common supertype of two atomic types need not itself be atomic, so anyAtomicType
            // is used as the atomic ceiling.
            if (!u.isAtomicType()) {
                return BuiltInAtomicType.ANY_ATOMIC;
            }
            a = (AtomicType)u;
        }
        return a;
    }

    /**
     * The list is stored as supplied, so later calls to addMemberTypeReference append to the
     * caller's list. A null here makes validate take the members of the base union.
     */
    public void setMemberTypeReferences(List members) {
        memberTypeReferences = members;
    }

    public void addMemberTypeReference(TypeReference member) {
        // The list may have been set to null through setMemberTypeReferences.
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Returns the live list; validate hands this same object to unions that inherit their members.
     */
    public List getMemberTypeReferences() {
        return memberTypeReferences;
    }

    public Iterator iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return true;
    }
    
    /**
	 * Test whether any of the member types is namespace-sensitive
	 *
	 * @return true if at least one member type is namespace-sensitive
	 */
    
    public boolean isNamespaceSensitive() {
        for (int i=0; i<memberTypeReferences.size(); i++) {
            TypeReference ref = (TypeReference)memberTypeReferences.get(i);
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // VALIDATING means validation of this type is in progress, so meeting it again means the
        // definition refers back to itself. VALIDATED and INVALID mean validation has been done,
        // and succeeded or failed.
        switch (getValidationStatus()) {
            case VALIDATING:
                compiler.error(
                    "The definition of the union type " + getDescription() + " is circular",
                    this);
                return false;
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            default:
                // fall through
         }

        result = super.validate(compiler);
        // Marked as in progress before member references are followed, so that re-entry through a
        // member is reported as circular.
        setValidationStatus(VALIDATING);

        if (memberTypeReferences == null) {
            // A union with no member list of its own takes its base union's list; the list object
            // is shared, not copied.
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
            } else {
                // in an erroneous schema, the base type may not be a union type
                memberTypeReferences = Collections.EMPTY_LIST;
            }
        }

        // Check for circularities in the union type definition.

        lookForCycles(new Stack(), compiler);

        setValidationStatus(result ? VALIDATED : INVALID);
        return result;
    }

    /**
     * Depth-first walk over member unions. The stack holds the unions on the current path from the
     * starting type.
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        for (int i = 0; i < references.size(); i++) {
            // Compares with isSameType rather than object identity.
            if (((SchemaType)references.get(i)).isSameType(this)) {
                compiler.error(
                    "The definition of the union type " + getDescription() + " is circular",
                    this);
                // The exception ends the walk, so validate never sets VALIDATED for this type.
                throw new SchemaException("Circular definition found");
            }
        }
        references.push(this);

        for (int i = 0; i < memberTypeReferences.size(); i++) {
            TypeReference ref = (TypeReference)memberTypeReferences.get(i);
            // References that still cannot be resolved are skipped here rather than reported.
            ref.tryToResolve(compiler);
            if (ref.isResolved()) {
                SchemaType st = (SchemaType)ref.getTarget();
                // A SimpleTypeDefinition has to be fixed up before getSimpleType yields the type
                // to follow.
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)st).fixup(compiler);
                    st = ((SimpleTypeDefinition)st).getSimpleType();
                }
                if (st instanceof UserUnionType) {
                    ((UserUnionType)st).lookForCycles(references, compiler);
                }
            }
        }

        // Popping after the children means a union reached twice along separate branches is not
        // taken for a cycle; only a repeat on the current path is.
        references.pop();

    }


    /**
     * Validate a string against this type.
     *
     * @param value     The string to be validated.
     * @param nsResolver        Used to resolve QNames.
     * @param nameChecker       Used to check QNames
     * @return null if validation succeeds; otherwise return an error message.
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        // Members are tried in order and the first one that accepts the value is enough.
        Iterator members = iterateMemberTypeReferences();
        boolean matched = false;
        ValidationFailure err;
        while (members.hasNext()){
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            // The failure from a non-matching member is discarded; only whether some member
            // matches is kept.
            err = type.validateContent(value, nsResolver, nameChecker);
            if (err==null) {
                matched = true;
                break;
            }
        }
        ValidationFailure result;
        if (matched) {
            SchemaType base = getBaseType();
            // With a union base, the value is typed through the base union and then checked
            // against this type's facets.
            if (base instanceof UserUnionType) {
                try {
                    SequenceIterator iter = ((UserUnionType)base).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(iter);
                    // When the base gives a sequence rather than a single atomic value, such as
                    // from a list member or an empty value, the facets are checked against the
                    // string instead.
                    if (typedValue instanceof AtomicValue) {
                        result = checkAgainstFacets((AtomicValue)typedValue, value);
                    } else {
                        result = checkAgainstFacets(new StringValue(value), value);
                    }
                } catch (XPathException e) {
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE)+
                            " does not match base type of union type " + getDescription());
                }
            } else {
                // With a non-union base, a matching member is sufficient and no facets of this
                // type are checked.
                result = null;
            }
        } else {
            result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                " does not match any member of union type " + getDescription());
        }
        return result;
    }    

    /**
     * Get an iterator over the atomic values that are instances of this union type
     *
     * @exception ValidationException if the supplied value is not valid
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        // The first member whose validateContent returns null supplies the typed value, even when
        // later members would also accept it.
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()){
            TypeReference ref = (TypeReference)members.next();
            SimpleType type = (SimpleType)ref.getTarget();
            try {
                ValidationFailure err = type.validateContent(value, resolver, nameChecker);
                if (err==null) {
                    return type.getTypedValue(value, resolver, nameChecker);
                }
            } catch (ValidationException err) {
                // no match: try again with the next member type
            }
        }
        throw new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
            " does not match any member of union type " + getName());
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");

        // Builds a space-separated list of type links in member order.
        FastStringBuffer sb = new FastStringBuffer(100);
        Iterator members = iterateMemberTypeReferences();
        while (members.hasNext()) {
           TypeReference ref = (TypeReference)members.next();
           SimpleType type = (SimpleType)ref.getTarget();
           // A separator goes before every entry except the first.
           if (sb.length() != 0) {
               sb.append(" ");
           }
           sb.append(serializer.getTypeLink(type));

        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }
}
