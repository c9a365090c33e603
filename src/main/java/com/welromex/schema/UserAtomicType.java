/*
 * Defines a user-defined atomic type whose values are built-in atomic values that pass facet
 * checks and are then relabelled with this type. Text arriving through validateContent or
 * getTypedValue goes to convert. convert normalizes whitespace and parses the text as the built-in
 * base type, or as a QName or NOTATION through a namespace resolver. It then calls validate, which
 * checks each user-defined ancestor's facets before this type's own. Ordering and namespace
 * sensitivity come from the primitive type, reached through the built-in base type.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A user-defined atomic type: a restriction of a built-in or user-defined atomic type.
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    public UserAtomicType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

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

    /**
     * Ordering comes from the primitive type, reached through the built-in base type.
     */
    public boolean isOrdered() {
        return ((AtomicType)getPrimitiveItemType()).isOrdered();
    }

    /**
     * Only QName and NOTATION primitives need prefixes resolved, and this test routes convert onto
     * that branch.
     */
    public boolean isNamespaceSensitive() {
        ItemType p = getPrimitiveItemType();
        return p == BuiltInAtomicType.QNAME || p == BuiltInAtomicType.NOTATION;
    }

    /**
     * Check a value of the built-in base type against the facets of this type and of its
     * user-defined base types
     */

    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker) {
        // The base's validate runs first and recurses the same way. For C restricting B
        // restricting xs:int, B's facets are checked before C's, and the first failure is
        // returned.
        SchemaType base = getBaseType();
        if (base instanceof UserAtomicType) {
            ValidationFailure err = ((UserAtomicType)base).validate(primValue, lexicalValue, checker);
            if (err != null) {
                return err;
            }
        }
        return checkAgainstFacets(primValue, lexicalValue);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        ConversionResult result = convert(value, nsResolver, nameChecker);
        return (result instanceof ValidationFailure ? (ValidationFailure)result : null);
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        // A successful conversion becomes a one-item iterator, and the ValidationException that
        // asAtomic may raise is passed to the caller.
        return SingletonIterator.makeIterator(convert(value, resolver, nameChecker).asAtomic());
    }

    /**
     * Normalize the whitespace, convert to the built-in base type (QNames and NOTATIONs through
     * the namespace resolver), check the facets, and label the value with this type
     */

    private ConversionResult convert(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        // Whitespace is handled by this type's own whiteSpace facet or the nearest ancestor's,
        // defaulting to collapse, before any parsing or facet check.
        CharSequence lexical = Whitespace.applyWhitespaceNormalization(
                getWhitespaceAction(getConfiguration().getTypeHierarchy()), value);
        ConversionResult result;
        if (isNamespaceSensitive()) {
            try {
                String[] parts = checker.checkQNameParts(lexical);
                // With a null resolver, uri stays null, so every QName fails here as an undeclared
                // prefix; the true argument lets an empty prefix take the default namespace.
                String uri = (resolver == null ? null : resolver.getURIForPrefix(parts[0], true));
                if (uri == null) {
                    return new ValidationFailure("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
                }
                result = (getPrimitiveItemType() == BuiltInAtomicType.QNAME
                        ? (AtomicValue)new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker)
                        : new NotationValue(parts[0], uri, parts[1], checker));
            } catch (XPathException e) {
                return new ValidationFailure(e.getMessage());
            }
        } else {
            // Other types parse the normalized text as the built-in base type, and a parse failure
            // is returned before any facet is checked.
            result = StringValue.convertStringToBuiltInType(lexical, (BuiltInAtomicType)getBuiltInBaseType(), checker);
            if (result instanceof ValidationFailure) {
                return result;
            }
        }
        ValidationFailure err = validate((AtomicValue)result, lexical, checker);
        // Facets see the normalized lexical form as well as the value. A conforming value is
        // copied with this type as its label, and matchesItem later walks up from that label.
        return (err != null ? (ConversionResult)err : ((AtomicValue)result).copyAsSubType(this));
    }

    /**
     * Test whether an item is an atomic value labelled with this type or a type derived from it
     */

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        TypeHierarchy th = config.getTypeHierarchy();
        // Climbs the label's supertypes, so a value labelled C, where C restricts B, matches B on
        // the second step; an item that is not an atomic value fails first.
        for (ItemType t = ((AtomicValue)item).getTypeLabel(); t != null; t = t.getSuperType(th)) {
            if (t == this) {
                return true;
            }
        }
        return false;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return (ItemType)getBaseType();
    }

    public ItemType getPrimitiveItemType() {
        return ((ItemType)getBuiltInBaseType()).getPrimitiveItemType();
    }

    public int getPrimitiveType() {
        return getPrimitiveItemType().getPrimitiveType();
    }

    public String toString(NamePool pool) {
        return getDisplayName();
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        // Adds only the variety attribute; UserSimpleType.serialize writes the rest of the
        // simpleType element.
        serializer.emitAttribute("variety", "atomic");
    }
}
