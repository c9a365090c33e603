/*
 * Holds one enumeration value as its lexical string, together with the namespace context in force
 * where it appeared, and converts it to typed values on demand. getTypedValue handles atomic
 * types, expanding QName and NOTATION values through the stored context, while getListTypedValue
 * turns the string into a sequence for list types. checkFacetRestriction uses these conversions to
 * reject a value that the base type would not accept. Testing instance values is not done by this
 * class.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
* Class representing an enumeration facet (a single enumeration value)
*/
public class EnumerationFacet extends Facet {

    /**
     * Needed only for namespace-sensitive types; for those types a null context makes both
     * conversion and checking fail.
     */
    NamespaceResolver namespaceContext = null;
    // namespaceContext is the namespace context to be used for expanding QNames in the value

    public EnumerationFacet () {}

    public String getName() {
        return "enumeration";
    }


    /**
    * Get the namespace context for QNames referenced in the value
    * @return the namespace context, or null if there are no QNames present
    */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
    * Set the string value of the facet
    */

    public void setValue(String value) {
        // The value is stored lexically, and typing is deferred until a target type is supplied.
        this.value = value;
    }

    /**
    * Get the typed value of the enumeration for testing, as an atomic value
    */

    public ConversionResult getTypedValue(UserAtomicType type)
    throws UnresolvedReferenceException {
        SchemaAwareConfiguration config = type.getConfiguration();
        NameChecker checker = config.getNameChecker();
        // QName and NOTATION values depend on prefixes, so they cannot be converted from the
        // string alone and take this separate path.
        if (type.isNamespaceSensitive()) {
            try {
                // Splits the string into prefix and local part, so "xs:int" gives "xs" and "int".
                // A malformed name raises QNameException, which is returned below as a
                // ValidationFailure.
                String[] parts = checker.getQNameParts(value);
                if (namespaceContext==null) {
                    return new ValidationFailure("No namespace context available for expanding enumeration QName");
                }
                // The true argument lets an unprefixed name take the default namespace; a prefix
                // with no binding yields null.
                String uri = namespaceContext.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    return new ValidationFailure(
                        "Namespace prefix " + Err.wrap(parts[0]) + " is not defined");
                }
                QualifiedNameValue qnv;
                // Types derived from xs:QName produce a QNameValue labelled with the type; any
                // other namespace-sensitive type is treated as NOTATION.
                if (config.getTypeHierarchy().isSubType(type, BuiltInAtomicType.QNAME)) {
                    qnv = new QNameValue(parts[0], uri, parts[1], type, checker);
                } else {
                    qnv = new NotationValue(parts[0], uri, parts[1], checker);
                }
                // Checks the value against the user type's own facets. A failure is thrown and
                // then caught below, so every failure leaves this method as a returned
                // ValidationFailure rather than as an exception.
                ValidationFailure vf = type.validate(qnv, null, checker);
                if (vf!=null) {
                    throw vf.makeException();
                }
                qnv.setTypeLabel(type);
                return qnv;
            } catch (QNameException e) {
                return new ValidationFailure("Invalid QName in enumeration facet " +  Err.wrap(value, Err.VALUE));
            } catch (XPathException err) {
                return new ValidationFailure(err.getMessage());
            }
        }
        // Other atomic types use ordinary string conversion, and a failure message gets the
        // enumeration value prepended.
        ConversionResult result =
                StringValue.convertStringToAtomicType(value, type, checker);
        if (result instanceof ValidationFailure) {
            return new ValidationFailure("Enumeration value " + Err.wrap(value, Err.VALUE) +
                " does not match required type. " + ((ValidationFailure)result).getMessage());
        } else {
            return result;
        }
    }

    /**
    * Get the typed list value of the enumeration for testing, for a list type (returns a Value comprising a sequence of atomic values)
    */

    public Value getListTypedValue (SimpleType type, Configuration config)
            throws SchemaException, UnresolvedReferenceException {
        try {
            NameChecker checker = config.getNameChecker();
            // The type tokenizes and types the string, using the namespace context for any QName
            // items, and the iterator is materialised into a single Value.
            SequenceIterator iter = type.getTypedValue(value, namespaceContext, checker);
            return Value.asValue(SequenceExtent.makeSequenceExtent(iter));
        } catch (XPathException err) {
            throw new SchemaException(err);
        }

    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, UnresolvedReferenceException {
        // Atomic bases reuse getTypedValue, turning its returned failure into a SchemaException.
        if (base instanceof UserAtomicType) {
            ConversionResult result = getTypedValue((UserAtomicType)base);
            if (result instanceof ValidationFailure) {
                throw new SchemaException(((ValidationFailure)result).getMessage());
            }
            return;
        }

        // List and union bases are checked lexically by validateContent; a missing context is an
        // error only when the base needs one.
        if (namespaceContext == null) {
            if (base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
        }
        ValidationFailure err =
            base.validateContent(value, namespaceContext, type.getConfiguration().getNameChecker());
        if (err != null) {
            throw new SchemaException("Enumeration value " + Err.wrap(value) +
                " is not permitted by the base type " + base.getDescription() + ": " + err.getMessage());
        } // else type is OK
    }

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    public boolean testAtomicValue(AtomicValue value) {
        // test will be done elsewhere
        return true;
    }

}
