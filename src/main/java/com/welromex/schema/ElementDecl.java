/*
 * Holds an element declaration's name, type reference, value constraints, block and final flags,
 * substitution group head and identity constraints, and checks them in phases. fixup resolves the
 * type and head references. fixupSubstitutionGroup then rejects a circular chain of heads and adds
 * this declaration to the member set of every head that accepts the substitution. validate calls
 * fixup itself, then checks the type, the default or fixed value, and the derivation from the
 * head's type. When no type is declared, getType follows the head chain. makeSchemaNodeTest reads
 * the member set, so it includes only the members registered so far.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Token;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * An element declaration, global or local.
 */

public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SchemaDeclaration, Term, SerializableSchemaComponent {

    private int nameCode = -1;
    private TypeReference typeReference;
    private boolean nillable = false;
    private boolean isAbstract = false;
    private boolean global = false;
    private String defaultValue;
    /**
     * The fixed value is kept both as written and as a typed value that getFixedValue computes
     * lazily; setFixedValue clears the cached typed value so the two stay in step.
     */
    private String fixedLexical;
    private Value fixedValue;
    /**
     * These are bit sets of SchemaType derivation flags. isSubstitutable, validate and
     * derivationNames test the DERIVE_BY_SUBSTITUTION, DERIVATION_EXTENSION and
     * DERIVATION_RESTRICTION bits.
     */
    private int block = 0;
    private int finalProhibitions = 0;
    /**
     * Null when there is no head. It is also set to null when fixupSubstitutionGroup finds a
     * circular chain.
     */
    private NameReference head;
    /**
     * Filled by the fixupSubstitutionGroup calls of other declarations, never by this one. As a
     * set, it stores a member reached twice only once.
     */
    private Set members = new HashSet(5);
    private List identityConstraints = new ArrayList(2);

    public ElementDecl(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the reference to the declared type; null means the type of the substitution group head,
     * or xs:anyType if there is no head
     */

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    public SchemaType getType() {
        // A declared type always wins over the head's type.
        if (typeReference != null) {
            return typeReference.getSchemaType();
        }
        ElementDecl h = getHead();
        // Without a declared type, the head's type is taken recursively. For A with no type, head
        // B with no type, and B's head C of type T, A gets T. With no head, or an unresolved one,
        // the type is xs:anyType.
        return (h == null ? AnyType.getInstance() : h.getType());
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFixedValue(String lexical) {
        fixedLexical = lexical;
        fixedValue = null;
    }

    /**
     * Get the fixed value, typed against the element's simple (or simple content) type; while the
     * type cannot yet be used, the value is returned untyped
     */

    public Value getFixedValue() {
        if (fixedLexical == null) {
            return null;
        }
        if (fixedValue == null) {
            try {
                // The fixed value is typed against the simple type or the simple content type. For
                // other complex types valueType gives null and the value stays untyped.
                fixedValue = typedValue(valueType(getType()), fixedLexical, getConfiguration());
            } catch (RuntimeException err) {
                // On failure the untyped value is returned without being cached, so a later call,
                // made once the type is usable, tries again.
                return new UntypedAtomicValue(fixedLexical);
            } catch (XPathException err) {
                return new UntypedAtomicValue(fixedLexical);
            }
        }
        return fixedValue;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
    }

    public void setFinal(int finalProhibitions) {
        this.finalProhibitions = finalProhibitions;
    }

    public int getFinal() {
        return finalProhibitions;
    }

    public void setSubstitutionGroupHead(int fingerprint) {
        head = new NameReference(SymbolSpace.ELEMENT, fingerprint, getConfiguration(), this);
    }

    private ElementDecl getHead() {
        // An unresolved head counts as no head, so getType and the walks along the head chain also
        // work before resolution.
        return (head != null && head.isResolved() ? (ElementDecl)head.getTarget() : null);
    }

    /**
     * Get the declarations that may substitute for this one (transitively), excluding those whose
     * substitution this declaration blocks
     */

    public Set getSubstitutionGroupMembers() {
        // The field itself is returned, not a copy, so callers see later additions.
        return members;
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        identityConstraints.add(constraint);
    }

    public Iterator getIdentityConstraints() {
        return identityConstraints.iterator();
    }

    public boolean isSameDeclaration(ElementDecl other) {
        return other == this;
    }

    /**
     * Make a node test for schema-element(N): an element named N or one of its substitution group
     * members, whose type annotation is derived from the declared type
     */

    public NodeTest makeSchemaNodeTest() {
        NamePool pool = getConfiguration().getNamePool();
        NodeTest names = new NameTest(Type.ELEMENT, getFingerprint(), pool);
        for (Iterator iter = members.iterator(); iter.hasNext();) {
            ElementDecl member = (ElementDecl)iter.next();
            // This builds a left-nested union: for head H with members M1 and M2 the test is ((H |
            // M1) | M2). The iteration order of the set changes the nesting but not what matches.
            names = new CombinedNodeTest(names, Token.UNION, new NameTest(Type.ELEMENT, member.getFingerprint(), pool));
        }
        ContentTypeTest typeTest = new ContentTypeTest(Type.ELEMENT, getType(), getConfiguration());
        // The declaration's nillable flag is carried into the type test.
        typeTest.setNillable(nillable);
        CombinedNodeTest test = new CombinedNodeTest(names, Token.INTERSECT, typeTest);
        test.setGlobalComponentTest(true);
        return test;
    }

    /**
     * Resolve the type and the substitution group head
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Same status scheme as AttributeDecl.fixup. A re-entrant call during status 2 returns
        // true.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        if (typeReference != null) {
            ok = typeReference.fixup(compiler);
        }
        // A head that cannot be resolved makes fixup fail.
        if (head != null && PreparedSchema.validateReference(head, compiler) == null) {
            ok = false;
        }
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Register this declaration as a member of the substitution group of its head, and of the
     * head's heads, unless the head blocks the substitution
     */

    public void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException, ValidationException {
        HashSet seen = new HashSet(5);
        for (ElementDecl h = getHead(); h != null; h = h.getHead()) {
            // Walking up the heads, reaching this declaration or any head already seen means a
            // cycle. For A→B→A the walk stops at h == A. For A→B→C→B it stops when B is seen
            // again, although A is not on the cycle.
            if (h == this || !seen.add(h)) {
                compiler.error("The substitution group of element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                        " is circular", this);
                // break the cycle so that the type of the element can still be computed
                head = null;
                // Marking the declaration INVALID makes validate return false without checking
                // again.
                setValidationStatus(INVALID);
                return;
            }
        }
        // only an acyclic chain of heads gives every element a type
        for (ElementDecl h = getHead(); h != null; h = h.getHead()) {
            // Each head up the chain is tested on its own. A member can join a distant head even
            // when an intermediate head rejects it, and the reverse.
            if (isSubstitutable(h)) {
                h.members.add(this);
            }
        }
    }

    private boolean isSubstitutable(ElementDecl h) {
        // A head that blocks substitution accepts no members at all.
        if ((h.block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
            return false;
        }
        try {
            // Only the extension and restriction bits of the head's block, together with its
            // type's block, are passed as blocked methods. For example, a head blocking extension
            // rejects a member whose type derives from the head's type by extension.
            getConfiguration().checkTypeDerivationIsOK(getType(), h.getType(),
                    (h.block | h.getType().getBlock()) & (SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION));
            return true;
        } catch (SchemaException err) {
            return false;
        }
    }

    /**
     * Validate the declaration: its type, its default or fixed value, and its type's derivation
     * from the type of its substitution group head
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Same status handling as AttributeDecl.validate: VALIDATING gives true, which ends
        // cycles.
        switch (getValidationStatus()) {
            case VALIDATING:
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            default:
        }
        // a local declaration is reached only through its particle, so it may not be fixed up yet
        if (!fixup(compiler)) {
            setValidationStatus(INVALID);
            return false;
        }
        // The status is set before the type is validated, because the type may lead back to this
        // declaration.
        setValidationStatus(VALIDATING);
        SchemaType type = getType();
        boolean ok = true;
        // Only user-defined types are validated; built-in types are taken as they are.
        if (type instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent)type).validate(compiler);
        }
        String name = Err.wrap(getDisplayName(), Err.ELEMENT);
        if (defaultValue != null && fixedLexical != null) {
            compiler.error("Element " + name + " cannot have both a default and a fixed value", this);
            ok = false;
        } else if (ok && (defaultValue != null || fixedLexical != null)) {
            // The default is checked if present, otherwise the fixed value. The case where both
            // are present was rejected just above.
            String reason = checkValue(type, defaultValue != null ? defaultValue : fixedLexical);
            if (reason != null) {
                compiler.error("The " + (defaultValue != null ? "default" : "fixed") + " value of element " + name +
                        " is not valid for its type. " + reason, this);
                ok = false;
            }
        }
        ElementDecl h = getHead();
        if (h != null) {
            try {
                // Only the extension and restriction bits of the head's final value constrain the
                // derivation here. The head's block value is used separately, in isSubstitutable,
                // and only decides membership.
                getConfiguration().checkTypeDerivationIsOK(type, h.getType(),
                        h.finalProhibitions & (SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION));
            } catch (SchemaException err) {
                compiler.error("The type of element " + name + " is not validly derived from the type of its " +
                        "substitution group head " + Err.wrap(h.getDisplayName(), Err.ELEMENT) + ". " + err.getMessage(), this);
                ok = false;
            }
        }
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    private String checkValue(SchemaType type, String value) throws SchemaException {
        SimpleType st = valueType(type);
        // No simple type means a complex type without simple content. A value constraint is then
        // allowed only if the content is mixed and may be empty.
        if (st == null) {
            ComplexType ct = (ComplexType)type;
            return (ct.isMixedContent() && ct.isEmptiable() ? null :
                    "A default or fixed value requires a simple type or mixed content that allows empty content");
        }
        // The lexical form is checked against the simple type. A non-null failure supplies the
        // reason that validate appends to its error.
        ValidationFailure failure = st.validateContent(value, DummyNamespaceResolver.getInstance(),
                getConfiguration().getNameChecker());
        return (failure == null ? null : failure.getMessage());
    }

    /**
     * Get the simple type against which a value constraint of an element or attribute of the given
     * type is checked: the type itself, or the content type of a complex type with simple content;
     * null for other complex types
     */

    static SimpleType valueType(SchemaType type) {
        if (type instanceof SimpleType) {
            return (SimpleType)type;
        }
        if (type instanceof ComplexType && ((ComplexType)type).isSimpleContent()) {
            return ((ComplexType)type).getSimpleContentType();
        }
        return null;
    }

    /**
     * Type a lexical value against a simple type (untyped if there is none)
     */

    static Value typedValue(SimpleType type, String lexical, SchemaAwareConfiguration config) throws XPathException {
        // Without a simple type, the value stays untyped.
        if (type == null) {
            return new UntypedAtomicValue(lexical);
        }
        // getTypedValue may give several atomic values, as for a list type. They are gathered into
        // a sequence, and reduce turns that into the simplest Value form.
        return Value.asValue(SequenceExtent.makeSequenceExtent(
                type.getTypedValue(lexical, DummyNamespaceResolver.getInstance(), config.getNameChecker()))).reduce();
    }

    /**
     * Write the names of the derivation bits in a block or final value
     */

    static String derivationNames(int bits) {
        // Names are added in a fixed order, each with a leading space, and the result is then
        // trimmed. The substitution and restriction bits give "substitution restriction"; no bits
        // give an empty string.
        String s = ((bits & SchemaType.DERIVE_BY_SUBSTITUTION) != 0 ? " substitution" : "") +
                ((bits & SchemaType.DERIVATION_EXTENSION) != 0 ? " extension" : "") +
                ((bits & SchemaType.DERIVATION_RESTRICTION) != 0 ? " restriction" : "");
        return s.trim();
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("element");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", getName());
        // A declaration in no namespace has an empty URI, and then targetNamespace is left out.
        if (getTargetNamespace().length() != 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", "" + global);
        serializer.emitAttribute("nillable", "" + nillable);
        serializer.emitAttribute("abstract", "" + isAbstract);
        if (defaultValue != null) {
            serializer.emitAttribute("default", defaultValue);
        }
        if (fixedLexical != null) {
            serializer.emitAttribute("fixed", fixedLexical);
        }
        // Block and final are written only when some bit is set.
        if (block != 0) {
            serializer.emitAttribute("block", derivationNames(block));
        }
        if (finalProhibitions != 0) {
            serializer.emitAttribute("final", derivationNames(finalProhibitions));
        }
        // The head is written only when it has been resolved. A head cleared because of a cycle is
        // left out.
        if (getHead() != null) {
            serializer.emitAttribute("substitutionGroup", serializer.getId(getHead(), false));
        }
        // Each identity constraint is written as a reference to its id, in the order it was added.
        for (Iterator iter = identityConstraints.iterator(); iter.hasNext();) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId((IdentityConstraint)iter.next(), false));
            serializer.endElement();
        }
        serializer.endElement();
    }
}
