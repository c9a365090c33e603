/*
 * Replaces a chain of tests with one hash look-up: choose evaluates the subject, turns its item
 * into a comparison key under the collator, and picks the action stored under that key, falling
 * back to the default action. evaluateItem, iterate and process all defer to the chosen action,
 * while the static item type and cardinality are unions over every action. subExpressions lists
 * the subject, each case action and the default; parent adoption, iteration and the typeCheck and
 * optimize passes all walk that list.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.sort.StringCollator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Chooses one of several actions by the value of a subject expression. It replaces a choice
 * whose conditions all compare the same subject with "eq" against literals of one type: the
 * subject is evaluated once, and its comparison key (under the collation) is looked up.
 */

public class SwitchExpression extends Expression {

    /**
     * Evaluated anew on each call of choose; an empty result selects the default.
     */
    private Expression subject;
    // comparison key of a literal (AtomicValue.getXPathComparable) -> action
    private HashMap cases;
    private Expression defaultAction;
    /**
     * Passed to getXPathComparable, so a string subject yields its key under this collation.
     */
    private StringCollator collator;

    public SwitchExpression(Expression subject, HashMap cases, Expression defaultAction, StringCollator collator) {
        this.subject = subject;
        this.cases = cases;
        this.defaultAction = defaultAction;
        this.collator = collator;
        // The subject, each case action and the default all get this expression as their parent.
        for (Iterator it = iterateSubExpressions(); it.hasNext(); ) {
            adoptChildExpression((Expression) it.next());
        }
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Starts from the default action's type and widens it with each case action; for example,
        // an xs:integer action and an xs:string action widen to xs:anyAtomicType.
        ItemType type = defaultAction.getItemType(th);
        for (Iterator it = cases.values().iterator(); it.hasNext(); ) {
            type = Type.getCommonSuperType(type, ((Expression) it.next()).getItemType(th), th);
        }
        return type;
    }

    protected int computeCardinality() {
        // For example, a default of exactly one item and an empty case action unite to
        // zero-or-one.
        int card = defaultAction.getCardinality();
        for (Iterator it = cases.values().iterator(); it.hasNext(); ) {
            card = Cardinality.union(card, ((Expression) it.next()).getCardinality());
        }
        return card;
    }

    /**
     * All three are available, each delegating to whichever action choose returns.
     */
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD | PROCESS_METHOD;
    }

    public Expression copy() {
        // Case actions are copied deeply, while the keys and the collator are shared with the
        // original.
        HashMap copies = new HashMap(cases.size());
        for (Iterator it = cases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            copies.put(e.getKey(), ((Expression) e.getValue()).copy());
        }
        return new SwitchExpression(subject.copy(), copies, defaultAction.copy(), collator);
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return visit(visitor, contextItemType, false);
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return visit(visitor, contextItemType, true);
    }

    /**
     * Type-checks or optimizes each sub-expression in turn; the list is a snapshot, so swapping a
     * result in through replaceSubExpression does not disturb the walk.
     */
    private Expression visit(ExpressionVisitor visitor, ItemType contextItemType, boolean optimize) throws XPathException {
        List all = subExpressions();
        for (int i = 0; i < all.size(); i++) {
            Expression e = (Expression) all.get(i);
            Expression r = optimize ? visitor.optimize(e, contextItemType) : visitor.typeCheck(e, contextItemType);
            if (r != e) {
                // replaceSubExpression matches by identity, so an action object stored under
                // several keys is replaced under each of them.
                replaceSubExpression(e, r);
            }
        }
        return this;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        }
        // The subject runs on every evaluation, so it takes any offer.
        subject = doPromotion(subject, offer);
        // Loop-lifting offers go to the subject only: an action runs only when its case is chosen
        if (offer.action != PromotionOffer.FOCUS_INDEPENDENT && offer.action != PromotionOffer.RANGE_INDEPENDENT) {
            // setValue on an entry during iteration leaves the structure of the map unchanged, so
            // the iteration stays valid.
            for (Iterator it = cases.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                e.setValue(doPromotion((Expression) e.getValue(), offer));
            }
            defaultAction = doPromotion(defaultAction, offer);
        }
        return this;
    }

    public Iterator iterateSubExpressions() {
        return subExpressions().iterator();
    }

    private List subExpressions() {
        // Sized for every case plus the subject and the default; case actions come in the map's
        // iteration order.
        List list = new ArrayList(cases.size() + 2);
        list.add(subject);
        list.addAll(cases.values());
        list.add(defaultAction);
        return list;
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (subject == original) {
            subject = replacement;
            found = true;
        }
        for (Iterator it = cases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() == original) {
                e.setValue(replacement);
                found = true;
            }
        }
        if (defaultAction == original) {
            defaultAction = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Evaluate the subject once and return the action for its value, else the default action.
     * An empty subject takes the default, as every "eq" condition is then false.
     */

    private Expression choose(XPathContext context) throws XPathException {
        // The item, if any, must be atomic, as it is cast to AtomicValue for its key.
        Item value = subject.evaluateItem(context);
        Expression action = null;
        if (value != null) {
            // For example, a subject "b" finds the action stored under the key of "b", while a
            // subject "c" with no such key falls through to the default.
            action = (Expression) cases.get(((AtomicValue) value).getXPathComparable(false, collator, context));
        }
        return action == null ? defaultAction : action;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The choice is repeated on every evaluation, so a subject that depends on the context is
        // honoured each time.
        return choose(context).evaluateItem(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return choose(context).iterate(context);
    }

    public void process(XPathContext context) throws XPathException {
        choose(context).process(context);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("switch");
        subject.explain(out);
        for (Iterator it = cases.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            out.startSubsidiaryElement("case");
            // The label is the key's toString, which comes from the comparison key rather than
            // from the literal itself.
            out.emitAttribute("value", e.getKey().toString());
            ((Expression) e.getValue()).explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }
}
