/*
 * Holds an attribute declaration's name code, type reference and value constraints, and checks
 * them in two phases: fixup resolves the type reference, then validate calls fixup itself and
 * requires a simple type and a valid default or fixed value. Status values inherited from
 * SchemaStructure make each phase run once, so repeated or re-entrant calls return the recorded
 * outcome. checkValue and isSameValue are package methods that AttributeUse and AttributeGroupDecl
 * call to check a use's value constraint and to compare fixed values through this declaration's
 * type.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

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
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;

/**
 * An attribute declaration, global or local.
 */

public class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SchemaDeclaration, SerializableSchemaComponent {

    /**
     * Stays -1 until setNameCode is called.
     */
    private int nameCode = -1;
    private TypeReference typeReference;
    private String defaultValue;
    private String fixedValue;
    /**
     * Read only by serialize, which writes it as the global attribute.
     */
    private boolean global = false;

    public AttributeDecl(SchemaAwareConfiguration config, SourceLocator locator) {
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
        // Masking with FP_MASK keeps only the fingerprint bits of the name code, so the result
        // does not depend on the prefix.
        return nameCode & NamePool.FP_MASK;
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the reference to the declared type; null means xs:anySimpleType
     */

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    public SchemaType getType() {
        return (typeReference == null ? AnySimpleType.getInstance() : typeReference.getSchemaType());
    }

    public SimpleType getSimpleType() {
        // The cast needs a simple type; checkValue tests isSimpleType before it reaches this call.
        return (SimpleType)getType();
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public boolean isSameDeclaration(AttributeDecl other) {
        return other == this;
    }

    /**
     * Make a node test for schema-attribute(N): an attribute named N whose type annotation is
     * derived from the declared type
     */

    public NodeTest makeSchemaNodeTest() {
        // An attribute matches only if both tests pass: its fingerprint equals this declaration's,
        // and its annotation passes the content type test for getType().
        CombinedNodeTest test = new CombinedNodeTest(
                new NameTest(Type.ATTRIBUTE, getFingerprint(), getConfiguration().getNamePool()),
                Token.INTERSECT,
                new ContentTypeTest(Type.ATTRIBUTE, getType(), getConfiguration()));
        test.setGlobalComponentTest(true);
        return test;
    }

    public boolean isNillable() {
        // An attribute can be neither nillable nor abstract, so both answers are constant.
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Any status other than 0 means fixup has started or finished. Only status 4, recorded on
        // failure below, gives false. A re-entrant call made while status 2 is set returns true,
        // which ends recursion through cyclic references.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        if (typeReference != null) {
            ok = typeReference.fixup(compiler);
        }
        // Record the outcome so that later calls return it without resolving again.
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Validate the declaration: its type must be simple, and a default or fixed value (not both)
     * must be valid for it
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // VALIDATING answers true so that a cycle of components validating each other ends instead
        // of recursing; INVALID and INCOMPLETE answer false without reporting again.
        switch (getValidationStatus()) {
            case VALIDATING:
            case VALIDATED:
                return true;
            case INVALID:
            case INCOMPLETE:
                return false;
            default:
        }
        // Resolve the type reference first, so that getType below sees the resolved type rather
        // than the reference.
        if (!fixup(compiler)) {
            setValidationStatus(INVALID);
            return false;
        }
        // The status is set before the type is validated, because the type may lead back to this
        // declaration.
        setValidationStatus(VALIDATING);
        SchemaType type = getType();
        boolean ok = true;
        String name = Err.wrap(getDisplayName());
        if (!type.isSimpleType()) {
            compiler.error("The type of attribute " + name + " must be a simple type", this);
            ok = false;
        } else if (type instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent)type).validate(compiler);
        }
        if (defaultValue != null && fixedValue != null) {
            compiler.error("Attribute " + name + " cannot have both a default and a fixed value", this);
            ok = false;
        } else if (ok) {
            // Reached only when the type is a valid simple type. checkValue returns true for a
            // null value, so when only a default is given, the fixed check passes trivially.
            ok = checkValue(compiler, defaultValue, "default") && checkValue(compiler, fixedValue, "fixed");
        }
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Check a default or fixed value (of this declaration or of a use of it) against the type
     */

    boolean checkValue(SchemaCompiler compiler, String value, String kind) throws SchemaException {
        // Null means there is no constraint to check. A complex type has already been reported by
        // validate, so it is skipped here.
        if (value == null || !getType().isSimpleType()) {
            return true;
        }
        ValidationFailure failure = getSimpleType().validateContent(value, DummyNamespaceResolver.getInstance(),
                getConfiguration().getNameChecker());
        if (failure != null) {
            compiler.error("The " + kind + " value of attribute " + Err.wrap(getDisplayName()) +
                    " is not valid for its type. " + failure.getMessage(), this);
            return false;
        }
        return true;
    }

    /**
     * Test whether two lexical values are equal as values of this attribute's type
     */

    boolean isSameValue(String a, String b) {
        // A missing value equals only another missing value: null and null give true, and null and
        // "1" give false.
        if (a == null || b == null) {
            return a == b;
        }
        try {
            // Values are compared as typed values, so for xs:decimal "1.0" and "1.00" both become
            // 1 and are equal, although the strings differ.
            return ElementDecl.typedValue(getSimpleType(), a, getConfiguration()).getSchemaComparable().equals(
                    ElementDecl.typedValue(getSimpleType(), b, getConfiguration()).getSchemaComparable());
        } catch (XPathException err) {
            // If either string cannot be typed, fall back to comparing the strings exactly.
            return a.equals(b);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attribute");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", getConfiguration().getNamePool().getLocalName(nameCode));
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        // A name in no namespace has an empty URI, and then targetNamespace is left out.
        if (uri.length() != 0) {
            serializer.emitAttribute("targetNamespace", uri);
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        // Written as "true" or "false".
        serializer.emitAttribute("global", "" + global);
        if (defaultValue != null) {
            serializer.emitAttribute("default", defaultValue);
        }
        if (fixedValue != null) {
            serializer.emitAttribute("fixed", fixedValue);
        }
        serializer.endElement();
    }
}
