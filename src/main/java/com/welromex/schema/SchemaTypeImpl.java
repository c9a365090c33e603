/*
 * Base of user-defined simple and complex types. The name is kept only as a name code, and the
 * local name, namespace and display name are decoded from the configuration's NamePool on each
 * call, so setConfiguration must come before any of them. The base type is held as a TypeReference
 * and reached through its target only when asked for; derivation defaults to restriction and no
 * derivation is prohibited until setFinalProhibitions is called.
 */
package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The base class of user-defined simple and complex types: the name, the base type reference,
 * the derivation method and the final prohibitions.
 */

public abstract class SchemaTypeImpl extends SchemaStructure implements SchemaType {

    public static final int DERIVE_BY_EXTENSION = SchemaType.DERIVATION_EXTENSION;
    public static final int DERIVE_BY_RESTRICTION = SchemaType.DERIVATION_RESTRICTION;

    protected int finalProhibitions = 0;
    /**
     * Stays -1 until setNameCode is called.
     */
    private int nameCode = -1;
    private TypeReference baseTypeReference;
    private int derivationMethod = DERIVE_BY_RESTRICTION;
    private boolean anonymous = false;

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

    public void setIsAnonymousType(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAnonymousType() {
        return anonymous;
    }

    /**
     * Defined as the negation of the subclass's isSimpleType, so a type is always exactly one of
     * the two.
     */
    public boolean isComplexType() {
        return !isSimpleType();
    }

    public void setBaseTypeReference(TypeReference ref) {
        baseTypeReference = ref;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Returns null when no base reference was set; otherwise the reference's target is cast to
     * SchemaType, and an unresolved reference surfaces as UnresolvedReferenceException.
     */
    public SchemaType getBaseType() throws UnresolvedReferenceException {
        return (baseTypeReference == null ? null : (SchemaType)baseTypeReference.getTarget());
    }

    public void setDerivationMethod(int method) {
        derivationMethod = method;
    }

    public int getDerivationMethod() {
        return derivationMethod;
    }

    public void setFinalProhibitions(int finalProhibitions) {
        this.finalProhibitions = finalProhibitions;
    }

    /**
     * A bitmask test: if finalProhibitions holds the extension bit,
     * allowsDerivation(DERIVE_BY_EXTENSION) is false, and a mask with several bits returns false
     * if any one of them is prohibited.
     */
    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Identity comparison: two separately built type objects are never the same type, even with
     * equal names.
     */
    public boolean isSameType(SchemaType other) {
        return other == this;
    }

    public String getDescription() {
        if (isAnonymousType()) {
            // With no locator ever given, this reads "line -1 of null", the defaults of
            // SchemaStructure.
            return "anonymous type defined at line " + getLineNumber() + " of " + getSystemId();
        }
        return getDisplayName();
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        getConfiguration().checkTypeDerivationIsOK(this, base, block);
    }
}
