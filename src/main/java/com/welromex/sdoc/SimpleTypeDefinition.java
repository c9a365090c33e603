/*
 * Records what an xs:simpleType declares (a base reference with facets, an item type reference, or
 * member type references), and fixup turns this into a UserListType, UserUnionType or
 * UserAtomicType. Fixup then copies the name, anonymity, final prohibitions, locator and facets
 * onto the new type. A definition that restricts another definition fixes up that base first, so
 * fixup recurses along the chain of bases. Afterwards, nearly all type queries, content validation
 * and serialization are forwarded to the built type. The variety tests, whitespace action, typed
 * value and serialization dereference it without a check, so they require fixup to have built it.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A simple type definition under construction: it holds what the schema document says (a
 * restriction of a base type with facets, a list of an item type, or a union of member types).
 * Once fixed up it gives the UserSimpleType it builds, to which it delegates the behaviour of a
 * simple type.
 */

public class SimpleTypeDefinition extends UserSimpleType {

    /**
     * When set, fixup builds a list whatever base or member references are also present.
     */
    private TypeReference itemTypeReference;
    /**
     * Created on the first add, so null means this is not a union; members keep the order in which
     * they were added.
     */
    private List memberTypeReferences;
    private UserSimpleType simpleType;

    public SimpleTypeDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    /**
     * Adds one union member reference, keeping the order in which members are added.
     */
    public void addMemberTypeReference(TypeReference ref) {
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList(5);
        }
        memberTypeReferences.add(ref);
    }

    /**
     * Get the simple type built by fixup, or null before then
     */

    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * Build the simple type. A restriction takes the variety of its base type, which is fixed up
     * first; a circular chain of definitions is reported.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 2 means in progress, 3 succeeded and 4 failed; any other value starts a fixup.
        // Take A restricting B and B restricting A: A sets 2 and fixes up B, B sets 2 and fixes up
        // A, and A finds 2 and reports the cycle. B then gets a null base and fails with 4, and so
        // does A, without a further error.
        switch (getFixupStatus()) {
            case 2:
                compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
                return false;
            case 3:
                return true;
            case 4:
                return false;
            default:
                setFixupStatus(2);
        }
        SchemaAwareConfiguration config = getConfiguration();
        UserSimpleType type;
        TypeReference baseRef = getBaseTypeReference();
        // Checked before members and base, so an item type reference decides the variety; any base
        // reference is still attached below.
        if (itemTypeReference != null) {
            UserListType list = new UserListType(config);
            list.setItemTypeReference(itemTypeReference);
            type = list;
        } else if (memberTypeReferences != null) {
            UserUnionType union = new UserUnionType(config);
            union.setMemberTypeReferences(memberTypeReferences);
            type = union;
        } else {
            // A base that is itself a definition is replaced by the type it builds, and the
            // reference is repointed at that built type.
            SchemaType base = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
            if (base instanceof SimpleTypeDefinition) {
                SimpleTypeDefinition def = (SimpleTypeDefinition)base;
                base = (def.fixup(compiler) ? def.getSimpleType() : null);
                baseRef.setTarget(base);
            }
            // An unresolved base, or a base whose own fixup failed, marks this definition as
            // failed without reporting a second error here.
            if (base == null) {
                setFixupStatus(4);
                return false;
            }
            if (base.isAtomicType()) {
                type = new UserAtomicType(config);
            } else if (base instanceof ListType) {
                // a restricted list keeps the item type of its base
                UserListType list = new UserListType(config);
                SimpleType item = ((ListType)base).getItemType();
                // Points the reference straight at the base's item type instead of leaving it to
                // be resolved by name.
                TypeReference itemRef = new TypeReference(item.getFingerprint(), config, this);
                itemRef.setTarget(item);
                list.setItemTypeReference(itemRef);
                type = list;
            } else if (base instanceof UserUnionType) {
                // with no members of its own, the union takes those of its base when validated
                UserUnionType union = new UserUnionType(config);
                union.setMemberTypeReferences(null);
                type = union;
            } else {
                compiler.error("The base type " + base.getDescription() + " of the simple type " + getDescription() +
                        " must be an atomic, list or union type", this);
                setFixupStatus(4);
                return false;
            }
        }
        // A list or union with no base reference is given xs:anySimpleType as its base.
        if (baseRef == null) {
            baseRef = new TypeReference(AnySimpleType.getInstance().getFingerprint(), config, this);
            baseRef.setTarget(AnySimpleType.getInstance());
        }
        type.setBaseTypeReference(baseRef);
        type.setNameCode(getNameCode());
        type.setIsAnonymousType(isAnonymousType());
        type.setFinalProhibitions(finalProhibitions);
        type.setLocator(this);
        // Reads the facets held by this definition itself, because this class's getFacets forwards
        // to simpleType once that is set.
        for (Iterator it = super.getFacets(); it.hasNext();) {
            type.addFacet((Facet)it.next());
        }
        // Assigned before the inner fixup, so it stays set even when that fixup fails and the
        // status becomes 4.
        simpleType = type;
        boolean ok = type.fixup(compiler);
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Fixup runs here only when no type has been built yet.
        if (simpleType == null && !fixup(compiler)) {
            return false;
        }
        boolean ok = simpleType.validate(compiler);
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    public boolean isSameType(SchemaType other) {
        // Before fixup only identity counts; after it, two definitions match when they built the
        // same type object.
        return other == this || (simpleType != null && (other == simpleType ||
                (other instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)other).simpleType == simpleType)));
    }

    public SchemaType getBaseType() {
        // Before fixup, the answer comes from what this definition itself holds.
        return (simpleType == null ? super.getBaseType() : simpleType.getBaseType());
    }

    public Iterator getFacets() {
        return (simpleType == null ? super.getFacets() : simpleType.getFacets());
    }

    public boolean isAtomicType() {
        return simpleType.isAtomicType();
    }

    public boolean isListType() {
        return simpleType.isListType();
    }

    public boolean isUnionType() {
        return simpleType.isUnionType();
    }

    public boolean isBuiltInType() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return simpleType.getCommonAtomicType();
    }

    public SchemaType getBuiltInBaseType() {
        return simpleType.getBuiltInBaseType();
    }

    public boolean isNamespaceSensitive() {
        return simpleType.isNamespaceSensitive();
    }

    public int getWhitespaceAction(TypeHierarchy th) {
        return simpleType.getWhitespaceAction(th);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        return simpleType.validateContent(value, nsResolver, nameChecker);
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        return simpleType.getTypedValue(value, resolver, nameChecker);
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        simpleType.serialize(serializer);
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        simpleType.serializeVariety(serializer);
    }
}
