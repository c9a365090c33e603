/*
 * Holds the facet list and the shared compile-time, value-checking and serialization logic for
 * user-defined atomic, list and union types. fixup points each base, item or member TypeReference
 * at a built simple type. validate later reads union member targets through getTarget, which
 * throws on an unresolved reference, so fixup comes first. validate checks the base recursively,
 * derivation permissions and facet applicability, then rewrites the facet list: it merges several
 * patterns into one facet and all enumerations into one EnumerationFacetSet. checkAgainstFacets
 * tests values against that rewritten list, and subclasses supply the variety through
 * serializeVariety.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * The base class of user-defined simple types: atomic, list and union types.
 */

public abstract class UserSimpleType extends SchemaTypeImpl
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Facets are kept in the order added. validate removes several patterns, and all enumerations,
     * and appends the merged facets at the end.
     */
    private List facets = new ArrayList();

    public boolean isSimpleType() {
        return true;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isExternalType() {
        return false;
    }

    public int getBlock() {
        return 0;
    }

    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    public Iterator getFacets() {
        return facets.iterator();
    }

    /**
     * Get the nearest built-in type among the ancestors of this type
     */

    public SchemaType getBuiltInBaseType() {
        // Recurses through user-defined simple bases, so C restricting B restricting xs:int yields
        // xs:int; a base that is not a simple type is returned as it is.
        SchemaType base = getBaseType();
        if (base instanceof SimpleType && !((SimpleType)base).isBuiltInType()) {
            return ((SimpleType)base).getBuiltInBaseType();
        }
        return base;
    }

    /**
     * Get the whitespace normalization: lists always collapse; otherwise the type's own whiteSpace
     * facet decides, else the base type's
     */

    public int getWhitespaceAction(TypeHierarchy th) {
        // List values are collapsed whatever facets the list carries.
        if (isListType()) {
            return Whitespace.COLLAPSE;
        }
        // The first whiteSpace facet in the list wins. Without one, the base decides, and a null
        // or non-simple base means collapse.
        for (Iterator it = getFacets(); it.hasNext();) {
            Object f = it.next();
            if (f instanceof WhitespaceFacet) {
                return ((WhitespaceFacet)f).getWhitespaceAction();
            }
        }
        SchemaType base = getBaseType();
        return (base instanceof SimpleType ? ((SimpleType)base).getWhitespaceAction(th) : Whitespace.COLLAPSE);
    }

    /**
     * Resolve the references to the base type (and to the item or member types), replacing a
     * reference to a simple type definition by the type it builds
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 0 means not yet started, and any other status returns at once. Only 4, set on
        // failure below, gives false, so a re-entrant call while the status is 2 reports success.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        // The status is set before resolving, so a reference chain leading back to this type stops
        // at the check above instead of recursing without end.
        setFixupStatus(2);
        // The non-short-circuit &= still resolves every item or member reference after an earlier
        // one fails.
        boolean ok = resolve(getBaseTypeReference(), compiler);
        if (this instanceof UserListType) {
            ok &= resolve(((UserListType)this).getItemTypeReference(), compiler);
        } else if (this instanceof UserUnionType && ((UserUnionType)this).getMemberTypeReferences() != null) {
            for (Iterator it = ((UserUnionType)this).iterateMemberTypeReferences(); it.hasNext();) {
                ok &= resolve((TypeReference)it.next(), compiler);
            }
        }
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    private static boolean resolve(TypeReference ref, SchemaCompiler compiler) throws SchemaException {
        if (ref == null) {
            return true;
        }
        SchemaComponent target = PreparedSchema.validateReference(ref, compiler);
        // A simple type definition is fixed up first, and the reference is retargeted to the type
        // it built. Later getTarget calls then return the SimpleType rather than the definition.
        if (target instanceof SimpleTypeDefinition) {
            SimpleTypeDefinition def = (SimpleTypeDefinition)target;
            if (!def.fixup(compiler)) {
                return false;
            }
            ref.setTarget(def.getSimpleType());
        }
        return target != null;
    }

    /**
     * Check the type against the XSD constraints on simple type definitions: the base is a simple
     * type that allows the derivation, and each facet is allowed for the variety and is a valid
     * restriction of the base type's facets. Patterns given together become one facet (any of
     * them may match), and enumerations become one EnumerationFacetSet of typed values.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        int status = getValidationStatus();
        // Finding VALIDATING here means validation has come back to this type through a chain of
        // base types, which is reported as circular.
        if (status == VALIDATING) {
            compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
            return false;
        } else if (status != UNVALIDATED) {
            return status == VALIDATED;
        }
        setValidationStatus(VALIDATING);
        boolean ok = true;
        SchemaType base = getBaseType();
        if (base instanceof UserSimpleType) {
            // The base is validated first and its result starts ok. Checking goes on even if the
            // base failed, so that more errors are reported.
            ok = ((UserSimpleType)base).validate(compiler);
        }
        // A null or non-simple base stops validation at once, because the facet checks below cast
        // it to SimpleType.
        if (base == null || !base.isSimpleType()) {
            compiler.error("The base type of the simple type " + getDescription() + " must be a simple type", this);
            setValidationStatus(INVALID);
            return false;
        }
        String blocked = null;
        // Only the first applicable derivation check reports. For a union, if several members
        // block union derivation, the message names the last one found.
        if (!(base instanceof AnySimpleType) && !base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            blocked = base.getDescription() + " does not allow derivation by restriction";
        } else if (isListType() && !((ListType)this).getItemType().allowsDerivation(SchemaType.DERIVATION_LIST)) {
            blocked = ((ListType)this).getItemType().getDescription() + " does not allow derivation by list";
        } else if (isUnionType() && ((UserUnionType)this).getMemberTypeReferences() != null) {
            for (Iterator it = ((UserUnionType)this).iterateMemberTypeReferences(); it.hasNext();) {
                SchemaType member = (SchemaType)((TypeReference)it.next()).getTarget();
                if (!member.allowsDerivation(SchemaType.DERIVATION_UNION)) {
                    blocked = member.getDescription() + " does not allow derivation by union";
                }
            }
        }
        if (blocked != null) {
            compiler.error("The simple type " + getDescription() + " is not allowed: the type " + blocked, this);
            ok = false;
        }
        List enumerations = new ArrayList();
        List patterns = new ArrayList();
        List inherited = Facet.getInheritedFacets(base);
        for (Iterator it = getFacets(); it.hasNext();) {
            Facet f = (Facet)it.next();
            // A disallowed facet is reported and skipped, so it is neither collected for merging
            // nor checked against the base.
            if (!isFacetAllowed(f)) {
                compiler.error("The " + f.getName() + " facet is not allowed for the simple type " + getDescription(), this);
                ok = false;
                continue;
            }
            for (Iterator b = inherited.iterator(); b.hasNext();) {
                Facet bf = (Facet)b.next();
                // A fixed base facet of the same name must have an equal value string, and each
                // mismatching inherited facet adds its own error.
                if (bf.isFixed() && bf.getName().equals(f.getName()) && !bf.getValue().equals(f.getValue())) {
                    compiler.error("The " + f.getName() + " facet of the simple type " + getDescription() +
                            " differs from the fixed value " + Err.wrap(bf.getValue()) + " in its base type", this);
                    ok = false;
                }
            }
            // Enumerations skip checkFacetRestriction and are typed below; patterns are collected
            // and still go through it.
            if (f instanceof EnumerationFacet) {
                enumerations.add(f);
                continue;
            } else if (f instanceof PatternFacet) {
                patterns.add(f);
            }
            try {
                f.checkFacetRestriction(this, (SimpleType)base);
            } catch (SchemaException e) {
                compiler.error(e.getMessage() + " (simple type " + getDescription() + ")", this);
                ok = false;
            }
        }
        // Several patterns become one alternation, so "a" and "b[0-9]" become "(a)|(b[0-9])"; a
        // single pattern is kept as it is.
        if (patterns.size() > 1) {
            FastStringBuffer sb = new FastStringBuffer(80);
            for (Iterator it = patterns.iterator(); it.hasNext();) {
                sb.append(sb.length() == 0 ? "(" : "|(");
                sb.append(((Facet)it.next()).getValue());
                sb.append(")");
            }
            PatternFacet p = new PatternFacet();
            p.setValue(sb.toString());
            facets.removeAll(patterns);
            facets.add(p);
        }
        if (!enumerations.isEmpty()) {
            // Each enumeration value is typed against the base. A value that fails is reported and
            // left out, while the others are added.
            EnumerationFacetSet set = new EnumerationFacetSet();
            for (Iterator it = enumerations.iterator(); it.hasNext();) {
                EnumerationFacet ef = (EnumerationFacet)it.next();
                try {
                    // values are typed by the base type, as instances of a restricted list or
                    // union are; an atomic value stands by itself, and a union compares a value
                    // that is not atomic (from a list member) as a string
                    Value v = ef.getListTypedValue((SimpleType)base, getConfiguration());
                    if (!isListType()) {
                        // For example, "1 2" against a union with a list member gives two items,
                        // so it is stored as the string "1 2".
                        v = (v.getLength() == 1 ? (Value)v.itemAt(0) : new StringValue(ef.getValue()));
                    }
                    set.addEnumerationValue(v);
                } catch (XPathException e) {
                    compiler.error("Enumeration value " + Err.wrap(ef.getValue()) + " is not valid for the base type " +
                            base.getDescription() + ": " + e.getMessage(), this);
                    ok = false;
                }
            }
            // The individual enumeration facets are replaced by the one set, so checkAgainstFacets
            // sees a single enumeration facet.
            facets.removeAll(enumerations);
            facets.add(set);
        }
        // The status is recorded even on failure, so later calls return the stored result without
        // reporting the errors again.
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Decide whether a facet applies to the variety (and for atomic types the primitive type)
     */

    private boolean isFacetAllowed(Facet f) {
        String name = f.getName();
        // Pattern and enumeration apply to every variety. A union takes no other facet, whiteSpace
        // suits list and atomic types, and a list otherwise accepts only length facets.
        if (name.equals("pattern") || name.equals("enumeration")) {
            return true;
        } else if (isUnionType()) {
            return false;
        } else if (f instanceof WhitespaceFacet) {
            return true;
        } else if (isListType()) {
            return f instanceof LengthFacet;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        // For atomic types the primitive decides. Length facets are allowed only for string-like
        // primitives and digits only below xs:decimal. The rest, such as value ranges, need a
        // primitive that is neither string-like nor boolean, so a restriction of xs:boolean allows
        // only pattern, enumeration and whiteSpace.
        ItemType p = getCommonAtomicType().getPrimitiveItemType();
        boolean stringLike = th.isSubType(p, BuiltInAtomicType.STRING) || p == BuiltInAtomicType.ANY_URI ||
                p == BuiltInAtomicType.HEX_BINARY || p == BuiltInAtomicType.BASE64_BINARY ||
                p == BuiltInAtomicType.QNAME || p == BuiltInAtomicType.NOTATION;
        if (f instanceof LengthFacet) {
            return stringLike;
        } else if (f instanceof DigitsFacet) {
            return th.isSubType(p, BuiltInAtomicType.DECIMAL);
        }
        return !stringLike && p != BuiltInAtomicType.BOOLEAN;
    }

    /**
     * Check a value against the facets of this type (not those of its base types). A pattern is
     * matched against the lexical value, other facets test the typed value.
     * @return null if the value conforms, else a ValidationFailure naming the facet
     */

    public ValidationFailure checkAgainstFacets(AtomicValue value, CharSequence lexicalValue) {
        // Without a lexical form, the value's string value is used for pattern matching.
        CharSequence lexical = (lexicalValue == null ? value.getStringValueCS() : lexicalValue);
        for (Iterator it = getFacets(); it.hasNext();) {
            Facet f = (Facet)it.next();
            // Patterns test the lexical string and all other facets the typed value, and the first
            // failing facet ends the loop. Base types' facets are not checked here;
            // UserAtomicType.validate covers them by recursion.
            if (!f.testAtomicValue(f instanceof PatternFacet ? StringValue.makeStringValue(lexical) : value)) {
                return new ValidationFailure("Value " + Err.wrap(lexical, Err.VALUE) + " violates the " +
                        f.getName() + " facet " + Err.wrap(f.getValue()) + " of the type " + getDescription());
            }
        }
        return null;
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    /**
     * Get the typed value of a node annotated with this type, from its string value; QNames in it
     * are resolved against the namespaces in scope for the node (an attribute's parent element)
     */

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        // An attribute takes its namespaces from its parent element; a parentless attribute, like
        // any other node, uses itself.
        NodeInfo scope = (node.getNodeKind() == Type.ATTRIBUTE && node.getParent() != null ? node.getParent() : node);
        return getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(scope),
                getConfiguration().getNameChecker());
    }

    public Value atomize(NodeInfo node) throws XPathException {
        return Value.asValue(SequenceExtent.makeSequenceExtent(getTypedValue(node)));
    }

    /**
     * Check whether a simple type is validly derived from a base type
     * (XSD Part 1, 3.14.6, Type Derivation OK (Simple))
     * @return null if the derivation is allowed, otherwise the reason why not
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        // Definitions that have built a type are unwrapped, so identity tests compare the built
        // types.
        SimpleType d = (SimpleType)unwrap(derived);
        SchemaType b = unwrap(base);
        // Identity is accepted even when restriction is blocked.
        if (d.isSameType(b)) {
            return null;
        }
        // Every remaining case derives by restriction, so a block on restriction rejects them all.
        if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Derivation by restriction is blocked for the type " + d.getDescription();
        }
        SchemaType dBase = unwrap(d.getBaseType());
        if (b instanceof AnyType || dBase != null && dBase.isSameType(b)) {
            return null;
        }
        if (b instanceof AnySimpleType && (d.isListType() || d.isUnionType())) {
            return null;
        }
        if (b instanceof UserUnionType) {
            // A union base accepts a type derived from any of its members, e.g. a restriction of
            // xs:int against a union of xs:int and xs:date.
            for (Iterator it = ((UserUnionType)b).iterateMemberTypeReferences(); it.hasNext();) {
                SchemaType member = (SchemaType)((TypeReference)it.next()).getTarget();
                if (isTypeDerivationOK(d, member, block) == null) {
                    return null;
                }
            }
        }
        // Otherwise the check climbs one step: for C restricting B restricting A, testing C
        // against A recurses on B, whose base is A.
        if (dBase instanceof SimpleType && isTypeDerivationOK((SimpleType)dBase, b, block) == null) {
            return null;
        }
        return "The type " + d.getDescription() + " is not validly derived from the type " + b.getDescription();
    }

    private static SchemaType unwrap(SchemaType type) {
        if (type instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)type).getSimpleType() != null) {
            return ((SimpleTypeDefinition)type).getSimpleType();
        }
        return type;
    }

    /**
     * Serialize the type: its name, base, final prohibitions, variety and facets
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", serializer.getId(this, true));
        // Anonymous types carry no name, and an empty target namespace is omitted like a null one.
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        // Each keyword is added with a leading space, which substring(1) drops, so restriction and
        // union give "restriction union".
        FastStringBuffer fin = new FastStringBuffer(30);
        if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
            fin.append(" restriction");
        }
        if ((finalProhibitions & SchemaType.DERIVATION_LIST) != 0) {
            fin.append(" list");
        }
        if ((finalProhibitions & SchemaType.DERIVATION_UNION) != 0) {
            fin.append(" union");
        }
        if (fin.length() != 0) {
            serializer.emitAttribute("final", fin.toString().substring(1));
        }
        // The subclass writes the variety before the facets, and after validate the facets written
        // are the merged ones.
        serializeVariety(serializer);
        for (Iterator it = getFacets(); it.hasNext();) {
            ((Facet)it.next()).serializeFacet(serializer);
        }
        serializer.endElement();
    }

    public abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;
}
