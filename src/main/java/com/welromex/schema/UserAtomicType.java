package com.welromex.schema;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * A user-defined atomic type: a restriction of a built-in or user-defined atomic type.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    public boolean isAtomicType() {
        return true;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean isPrimitiveType() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    public AtomicType getAtomizedItemType() {
        return this;
    }

    public boolean isOrdered() {
        throw new UnsupportedOperationException();
    }

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException();
    }

    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker) {
        throw new UnsupportedOperationException();
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        throw new UnsupportedOperationException();
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        throw new UnsupportedOperationException();
    }

    public boolean matchesItem(Item item, boolean allowURIPromotion, net.sf.saxon.Configuration config) {
        throw new UnsupportedOperationException();
    }

    public ItemType getSuperType(TypeHierarchy th) {
        throw new UnsupportedOperationException();
    }

    public ItemType getPrimitiveItemType() {
        throw new UnsupportedOperationException();
    }

    public int getPrimitiveType() {
        throw new UnsupportedOperationException();
    }

    public String toString(NamePool pool) {
        return getDisplayName();
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
