/*
 * Checks the child elements and text of an element against a complex type; through
 * AttributeValidator it also checks the element's attributes. setSchemaType must be called before
 * any events, because it installs the combined attribute group and the annotation. It also picks
 * one of two modes: an automaton state for ordinary content, or a seen-set for xs:all.
 * startElement advances the chosen mode and then starts the child strictly with its matched
 * declaration, with a wildcard's processContents mode, or with skip when the child is rejected.
 * endElement reports content that stops short of a final state or leaves required xs:all members
 * missing.
 */
package com.welromex.validate;

import com.welromex.fsa.AutomatonState;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * Validates the content of an element whose type has complex content. The children are matched
 * one by one against the type's deterministic state machine; for an xs:all group each member may
 * appear at most once, in any order, and the required members must all appear.
 */

public class ComplexContentValidator extends AttributeValidator {

    private UserComplexType type;
    /**
     * The current state of the machine; null for xs:all content
     */
    private AutomatonState state;
    /**
     * For xs:all content: the compositor, and the ElementParticles that have been matched so far
     */
    private ModelGroupParticle allGroup;
    /**
     * add returning false is how a repeated member is detected.
     */
    private HashSet allSeen;

    public SchemaType getSchemaType() {
        return type;
    }

    public void setSchemaType(UserComplexType type) {
        this.type = type;
        setAttributeGroup(type.getCombinedAttributeGroup());
        setAnnotation(type.getFingerprint());
        // Exactly one of allGroup and state is set, and startElement and endElement choose their
        // branch by testing allGroup for null.
        if (type.isAllContent()) {
            allGroup = type.getAllCompositor();
            allSeen = new HashSet();
        } else {
            state = type.getInitialState();
        }
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        int fp = nameCode & NamePool.FP_MASK;
        String name = Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT);
        Term term = null;
        // Under xsi:nil, every child element is rejected and then skipped.
        if (isNil()) {
            invalid("Element " + name + " is not allowed: " + getContainingElementName() +
                    " has xsi:nil='true'", "cvc-elt", "3.3.1", locationId);
        } else if (allGroup != null) {
            // Collects the declarations of members not yet seen, for the error message; it is used
            // only when no member matches, because the loop stops at the first match.
            List expected = new ArrayList();
            Iterator iter = allGroup.getGroup().iterateParticles();
            while (iter.hasNext() && term == null) {
                ElementParticle p = (ElementParticle)iter.next();
                term = matchDeclaration(p.getDeclaration(), fp);
                // A match on a member already seen is a repeat: term is cleared so the child is
                // skipped, and expected is set to null so only the repeat error is reported.
                if (term != null && !allSeen.add(p)) {
                    invalid("Element " + name + " appears more than once in the xs:all content of " +
                            getContainingElementName(), "cvc-complex-type", "2.4", locationId);
                    term = null;
                    expected = null;
                    break;
                } else if (!allSeen.contains(p)) {
                    expected.add(p.getDeclaration());
                }
            }
            if (term == null && expected != null) {
                unexpected(name, expected.iterator(), locationId);
            }
        } else {
            // getNextState returns null when no transition exists for this name; state then stays
            // where it is, so later siblings are tested from the same position.
            AutomatonState next = state.getNextState(fp, getNamePool());
            if (next == null) {
                unexpected(name, state.iterateTerms(), locationId);
            } else {
                // The term is read before state moves, because it belongs to the transition out of
                // the current state.
                term = state.getMatchingTerm(fp, getNamePool());
                state = next;
            }
        }
        // term is null in every error case above, so those children reach the final branch.
        if (term instanceof ElementDecl) {
            startChild((ElementDecl)term, "strict", nameCode, locationId, properties);
        } else if (term instanceof Wildcard) {
            startChild(null, ((Wildcard)term).getProcessContents(), nameCode, locationId, properties);
        } else {
            // an invalid child: its content is passed on without validation
            startChild(null, "skip", nameCode, locationId, properties);
        }
    }

    /**
     * Get the declaration that an element name matches: the given one or a member of its
     * substitution group
     */

    private static ElementDecl matchDeclaration(ElementDecl decl, int fp) {
        // Substitution-group members are tried only when the head itself does not match, and the
        // member's own declaration is returned. For example, head a with member b, given the
        // fingerprint of b, returns b's declaration.
        if (decl.getFingerprint() == fp) {
            return decl;
        }
        Iterator iter = decl.getSubstitutionGroupMembers().iterator();
        while (iter.hasNext()) {
            ElementDecl member = (ElementDecl)iter.next();
            if (member.getFingerprint() == fp) {
                return member;
            }
        }
        return null;
    }

    private void unexpected(String name, Iterator expected, int locationId) throws XPathException {
        String list = listTerms(expected);
        // An empty expected list means the content has already reached a point where no more
        // children can follow.
        invalid("Element " + name + " is not allowed here in " + getContainingElementName() +
                (list.length() == 0 ? ": no further child elements are allowed" : "; expected: " + list),
                "cvc-complex-type", "2.4", locationId);
    }

    private static String listTerms(Iterator terms) {
        FastStringBuffer sb = new FastStringBuffer(64);
        while (terms.hasNext()) {
            Object t = terms.next();
            // Terms are joined with ", "; element declarations show their display name and other
            // terms, such as wildcards, use toString.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(t instanceof ElementDecl ? Err.wrap(((ElementDecl)t).getDisplayName(), Err.ELEMENT) : t.toString());
        }
        return sb.toString();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is always allowed, even in element-only or nilled content, and all
        // text is forwarded whether or not it is valid.
        if (!Whitespace.isWhite(chars)) {
            if (isNil()) {
                invalid("Character data is not allowed when xsi:nil='true'", "cvc-elt", "3.3.1", locationId);
            } else if (!type.isMixedContent()) {
                invalid("Character data is not allowed: " + getContainingElementName() +
                        " has element-only content", "cvc-complex-type", "2.3", locationId);
            }
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        // A nilled element has no content that needs to be complete.
        if (!isNil()) {
            if (allGroup != null) {
                // the required members must be present, unless the whole group is optional and empty
                if (!allSeen.isEmpty() || allGroup.getMinOccurs() > 0) {
                    List missing = new ArrayList();
                    Iterator iter = allGroup.getGroup().iterateParticles();
                    while (iter.hasNext()) {
                        ElementParticle p = (ElementParticle)iter.next();
                        if (p.getMinOccurs() > 0 && !allSeen.contains(p)) {
                            missing.add(p.getDeclaration());
                        }
                    }
                    if (!missing.isEmpty()) {
                        incomplete(missing.iterator());
                    }
                }
            } else if (!state.isFinalState()) {
                // When the machine is not in a final state, the terms that could still follow are
                // listed as expected.
                incomplete(state.iterateTerms());
            }
        }
        nextReceiver.endElement();
    }

    private void incomplete(Iterator expected) throws XPathException {
        // The error is reported at the element's start location, because the completeness check
        // happens only at its end.
        invalid("The content of " + getContainingElementName() + " is incomplete; expected: " + listTerms(expected),
                "cvc-complex-type", "2.4", getContainingElementLocationId());
    }
}
