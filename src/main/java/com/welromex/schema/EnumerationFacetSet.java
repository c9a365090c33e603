/*
 * Collects the enumeration values that remain permitted after a derived type restricts several
 * enumerations, and tests instance values against them. Each value is kept twice: as a
 * schema-comparable key in a set for membership tests, and as the original Value in insertion
 * order for display and serialization. addEnumerationValue is the only method that fills both
 * collections, which keeps them in step.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
* Class representing an enumeration facet (a complete set of enumeration values, used when multiple
* enumerations have been restricted in a derived type)
*/
public class EnumerationFacetSet extends Facet {

    /**
     * Keys come from getSchemaComparable, so values that are equal under schema comparison count
     * as one entry even when their lexical forms differ.
     */
    HashSet allowedValues = new HashSet(20);
    List allowedAtomicValues = new ArrayList(20);

    public EnumerationFacetSet () {}

    public String getName() {
        return "enumeration";
    }

    public void addEnumerationValue(Value val) {
        allowedAtomicValues.add(val);
        allowedValues.add(val.getSchemaComparable());
    }

    /**
    * Get the string value of the facet
    */

    public String getValue() {
        // Joins the values with ", " and then drops the final two characters; values a and b build
        // "a, b, " and return "a, b".
        FastStringBuffer sb = new FastStringBuffer(80);

        for (Iterator iter = allowedAtomicValues.iterator(); iter.hasNext(); ) {
            Value v = (Value)iter.next();
            try {
                sb.append(v.getStringValue());
            } catch (XPathException e) {
                sb.append("*ERROR_VALUE*");
            }
            sb.append(", ");
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }


    public void checkFacetRestriction(UserSimpleType type, SimpleType base) {
        // no tests for this faceted combination yet
    }

    /**
     * Returning true means a list value is looked up as a whole in testListValue.
     */
    public boolean appliesToWholeList() {
        return true;
    }

    public boolean testAtomicValue(AtomicValue value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    public boolean testListValue(Value value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (Iterator values = allowedAtomicValues.iterator(); values.hasNext(); ) {
            Value v = (Value)values.next();
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;

            // Scans every item of the value so that each QName prefix is declared on the element
            // before the value attribute is written. A single QName item is enough to mark the
            // value as namespace-sensitive.
            for (SequenceIterator iter = v.iterate(); ; ) {
                AtomicValue av = (AtomicValue)iter.next();
                if (av == null) {
                    break;
                }
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)av).getPrefix();
                    String uri = ((QualifiedNameValue)av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }
}
