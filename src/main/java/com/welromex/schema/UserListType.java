package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Represents a list type, in which the content
 * is a white-space-separated sequence of items.
 */

public class UserListType extends UserSimpleType implements ListType {

    private TypeReference itemType = null;

    /**
     * Create a list type
     * @param config the schema-aware configuration
     */

    public UserListType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Ask whether this Simple Type is an atomic type
     *
     * @return false (always false for this kind of SimpleType)
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this Simple Type is a built-in type or a user-defined type
     *
     * @return false (always), because this code is used only for user-defined types
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this Simple Type is a list type
     *
     * @return true
     */

    public boolean isListType() {
        return true;
    }

    /**
     * Get the reference to the type of the items in the list
     *
     * @return the item type
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Get the item type of the list
     * @return the item type
     */

    public SimpleType getItemType() throws UnresolvedReferenceException {
        // The item type reference must be set before this is called.
        return (SimpleType)itemType.getTarget();
    }


    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    /**
     * Set the item type of the list
     *
     * @param type the item type
     */

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    
    /**
     * Returns null when the list is valid; otherwise returns the first failure found, so at most
     * one problem is ever reported.
     */
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        ValidationFailure result = null;
        SimpleType itemType = getItemType();
        // Tokens are the whitespace-separated parts of the value, so "1 2  3" gives three items,
        // and an empty or all-whitespace value gives a count of zero.
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        int count = 0;
        while (true) {
            StringValue val = (StringValue)iter.next();
            if (val == null) break;
            ValidationFailure err = itemType.validateContent(val.getStringValueCS(), nsResolver, nameChecker);
            // An invalid item ends validation at once, so facets are checked only when every item
            // is valid.
            if (err != null) return err;
            count++;
        }
        Iterator fi = getFacets();
        while (fi.hasNext()) {
            Facet f = (Facet)fi.next();
            // Every facet is given the item count, not the string length, so "a bb" has length 2.
            if (!f.testLength(count)) {
                result = new ValidationFailure(
                        "Length of list (" + count + ") violates " + f.getName() +
                                " facet " + Err.wrap(f.getValue()));
                break;
            }
            if (f instanceof PatternFacet) {
                // The pattern is matched against the whole list after whitespace is collapsed, not
                // against each item, so "  a   b " is tested as "a b".
                boolean match = f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)));
                if (!match) {
                    result = new ValidationFailure("List " + Err.wrap(value) +
                            " violates the " + f.getName() +
                            " facet " + Err.wrap(f.getValue()));
                    break;
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    // The enumeration is compared as one whole list, typed by the base type rather
                    // than the item type.
                    SequenceIterator tvi = ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value)SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = ((EnumerationFacetSet)f).testListValue(typedValue);
                    if (!match) {
                        result = new ValidationFailure("List " + Err.wrap(value) +
                            " violates the enumeration facet " + Err.wrap(f.getValue()));
                        break;
                    }
                } catch (XPathException e) {
                    // A failure while building the typed value is reported as a validation
                    // failure, not thrown.
                    result = new ValidationFailure(
                        "List " + Err.wrap(value) + " cannot be validated against the enumeration facet " +
                            Err.wrap(f.getValue()) + e.getMessage());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get the typed value. The result is a sequence of atomic values.
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, 
                                          NameChecker nameChecker) throws ValidationException {
        // Evaluation is lazy: an invalid item surfaces as an XPathException while the result is
        // read, not from this call.
        UnfailingIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        map.itemType = getItemType();
        map.nameChecker = nameChecker;
        return new MappingIterator(iter, map);
    }


    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    private static class UserListMappingFunction implements MappingFunction {
        public NamespaceResolver resolver;
        public SimpleType itemType;
        public NameChecker nameChecker;
        /**
         * Each token maps to the typed-value sequence of the item type.
         */
        public SequenceIterator map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException err) {
                throw new XPathException(err);
            }
        }
    }

    

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }


}
