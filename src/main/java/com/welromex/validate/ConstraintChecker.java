package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * Checks the identity constraints (key, keyref, unique) of a document as it passes. Each element
 * whose declaration has identity constraints opens a scope for each of them; within a scope the
 * selector picks target elements, whose field values (attributes, or the text of elements) are
 * collected as the events arrive. Key values are compared as typed values.
 */

public class ConstraintChecker extends ValidatingFilter {

    /**
     * The declaration of the next element to start, supplied by the validators
     */
    private ElementDecl pendingDecl;
    private int depth = 0;
    /**
     * path[d] is the fingerprint of the open element at depth d (the outermost is at depth 1)
     */
    private int[] path = new int[20];
    private List scopes = new ArrayList();
    private List targets = new ArrayList();
    private List captures = new ArrayList();

    /**
     * An identity constraint in force within one element, with the key values found so far
     */
    private static class Scope {
        IdentityConstraint constraint;
        int depth;
        HashMap table = new HashMap();
        /**
         * For a keyref: the values found, each with a prepared error in case it is unmatched
         */
        List refs = new ArrayList();
    }

    /**
     * An element selected by the selector of a scope, whose field values are being collected
     */
    private static class Target {
        Scope scope;
        int depth;
        SourceLocator location;
        Object[] values;
        String[] lexical;
    }

    /**
     * An element selected by a field of a target, whose text is being collected
     */
    private static class Capture {
        Target target;
        int field;
        int depth;
        int typeCode;
        FastStringBuffer text = new FastStringBuffer(20);
    }

    /**
     * Supply the declaration of the next element to start, whose identity constraints come into scope
     */

    public void setElementDeclaration(ElementDecl decl) {
        pendingDecl = decl;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (++depth == path.length) {
            int[] p = new int[depth * 2];
            System.arraycopy(path, 0, p, 0, depth);
            path = p;
        }
        path[depth] = nameCode & NamePool.FP_MASK;
        if (pendingDecl != null) {
            Iterator iter = pendingDecl.getIdentityConstraints();
            while (iter.hasNext()) {
                Scope s = new Scope();
                s.constraint = (IdentityConstraint)iter.next();
                s.depth = depth;
                scopes.add(s);
            }
            pendingDecl = null;
        }
        for (int i = 0; i < scopes.size(); i++) {
            Scope s = (Scope)scopes.get(i);
            if (matches(s.constraint.getSelector(), s.depth, -1)) {
                Target t = new Target();
                t.scope = s;
                t.depth = depth;
                t.location = locate(locationId);
                t.values = new Object[s.constraint.getFields().size()];
                t.lexical = new String[t.values.length];
                targets.add(t);
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            Target t = (Target)targets.get(i);
            List fields = t.scope.constraint.getFields();
            for (int f = 0; f < fields.size(); f++) {
                if (matches((Selection)fields.get(f), t.depth, -1)) {
                    Capture c = new Capture();
                    c.target = t;
                    c.field = f;
                    c.depth = depth;
                    c.typeCode = typeCode;
                    captures.add(c);
                }
            }
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        for (int i = 0; i < targets.size(); i++) {
            Target t = (Target)targets.get(i);
            List fields = t.scope.constraint.getFields();
            for (int f = 0; f < fields.size(); f++) {
                if (matches((Selection)fields.get(f), t.depth, nameCode & NamePool.FP_MASK)) {
                    setField(t, f, typeCode, value);
                }
            }
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i = 0; i < captures.size(); i++) {
            Capture c = (Capture)captures.get(i);
            if (c.depth == depth) {
                c.text.append(chars);
            }
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        for (int i = captures.size() - 1; i >= 0; i--) {
            Capture c = (Capture)captures.get(i);
            if (c.depth == depth) {
                setField(c.target, c.field, c.typeCode, c.text);
                captures.remove(i);
            }
        }
        for (int i = targets.size() - 1; i >= 0; i--) {
            Target t = (Target)targets.get(i);
            if (t.depth == depth) {
                completeTarget(t);
                targets.remove(i);
            }
        }
        // keyrefs are checked while the keys of the same element are still in scope
        for (int i = 0; i < scopes.size(); i++) {
            Scope s = (Scope)scopes.get(i);
            if (s.depth == depth && s.constraint instanceof KeyRef) {
                Scope key = findScope(((KeyRef)s.constraint).getReferencedConstraint());
                for (int r = 0; r < s.refs.size(); r += 2) {
                    if (key == null || !key.table.containsKey(s.refs.get(r))) {
                        reportValidationError((ValidationException)s.refs.get(r + 1), true, 0);
                    }
                }
            }
        }
        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (((Scope)scopes.get(i)).depth == depth) {
                scopes.remove(i);
            }
        }
        depth--;
        nextReceiver.endElement();
    }

    /**
     * Test whether the current element (or one of its attributes) is selected by a path
     * evaluated from the element at a given depth
     */

    private boolean matches(Selection selection, int contextDepth, int attribute) {
        int length = depth - contextDepth;
        int[] relative = new int[length];
        System.arraycopy(path, contextDepth + 1, relative, 0, length);
        return selection.matches(relative, length, attribute, getNamePool());
    }

    private Scope findScope(IdentityConstraint constraint) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            Scope s = (Scope)scopes.get(i);
            if (s.constraint == constraint) {
                return s;
            }
        }
        return null;
    }

    private void setField(Target t, int field, int typeCode, CharSequence value) throws XPathException {
        if (t.values[field] != null) {
            error("Field " + (field + 1) + " of " + describe(t.scope.constraint) + " selects more than one node",
                    "3", t.location);
        } else {
            t.values[field] = typedValue(typeCode, value);
            t.lexical[field] = value.toString();
        }
    }

    private void completeTarget(Target t) throws XPathException {
        IdentityConstraint ic = t.scope.constraint;
        if (Arrays.asList(t.values).contains(null)) {
            // an element with a missing field is ignored by unique and keyref, but not by a key
            if (ic instanceof Key) {
                error("A field of " + describe(ic) + " has no value", "4.2.1", t.location);
            }
            return;
        }
        List key = Arrays.asList(t.values);
        String shown = Err.wrap(t.lexical.length == 1 ? t.lexical[0] : Arrays.asList(t.lexical).toString(), Err.VALUE);
        if (ic instanceof KeyRef) {
            t.scope.refs.add(key);
            ValidationException err = new ValidationException(
                    "No value of " + describe(((KeyRef)ic).getReferencedConstraint()) + " matches the value " +
                    shown + " of " + describe(ic), t.location);
            err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
            t.scope.refs.add(err);
        } else if (t.scope.table.put(key, key) != null) {
            error("Duplicate value " + shown + " for " + describe(ic),
                    (ic instanceof Key ? "4.2.2" : "4.1"), t.location);
        }
    }

    /**
     * Get a value to compare for a field: the schema-comparable forms of the items of its typed
     * value, or the string itself where it has no simple type
     */

    private Object typedValue(int typeCode, CharSequence value) {
        SchemaType type = getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        if (type instanceof ComplexType && ((ComplexType)type).isSimpleContent()) {
            type = ((ComplexType)type).getSimpleContentType();
        }
        if (type instanceof SimpleType && !((SimpleType)type).isNamespaceSensitive()) {
            try {
                List items = new ArrayList();
                SequenceIterator iter = ((SimpleType)type).getTypedValue(value, null, getConfiguration().getNameChecker());
                Item item;
                while ((item = iter.next()) != null) {
                    items.add(((AtomicValue)item).getSchemaComparable());
                }
                return (items.size() == 1 ? items.get(0) : items);
            } catch (XPathException e) {
                // not a valid value of its type, which has been reported already
            }
        }
        return value.toString();
    }

    private String describe(IdentityConstraint ic) {
        return (ic instanceof Key ? "key " : ic instanceof KeyRef ? "keyref " : "unique constraint ") +
                Err.wrap(ic.getName());
    }

    private void error(String message, String clause, SourceLocator location) throws XPathException {
        ValidationException err = new ValidationException(message, location);
        err.setConstraintReference(1, "cvc-identity-constraint", clause);
        reportValidationError(err, true, 0);
    }
}
