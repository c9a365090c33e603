package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * An implementation of an expression of the form $x/y[a=b] or $x/y[a!=b] or similar, where some operand
 * of the condition is $x
 */

public final class IndexedFilterExpression extends Expression {

    private VariableReference start;
    private ComparisonExpression filter;
    /**
     * True when the indexed operand (the "use" side) is the filter's first operand, false when it
     * is the second; the other operand supplies the values searched for.
     */
    private boolean indexFirstOperand;

    /**
     * Create an IndexedFilterExpression.
     *
     * @param start             An expression identifying the base sequence to be searched. For example,
     *                          a variable reference.
     * @param filter            The filter expression, of the form a=b or a!=b. (If one side of the filter expression
     *                          identifies the base sequence accessed by start, then we can generate an indexed filter).
     * @param indexFirstOperand true if the start expression identified in the previous argument is the first operand
     *                          of the filter expression, false if it is the second operand.
     */

    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        // Both children are adopted so that they record this expression as their parent.
        adoptChildExpression(start);
        adoptChildExpression((Expression)filter);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    public VariableReference getBaseExpression() {
        return start;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    /**
     * Get the operand of the filter comparison which identifies the searched expression
     *
     * @return the appropriate operand
     */

    public Expression getUseExpression() {
        // This must stay the mirror of getSearchExpression: the two methods always return
        // different operands of the same comparison.
        return filter.getOperands()[indexFirstOperand ? 0 : 1];
    }

    /**
     * Get the operand of the filter comparison which identifies the sought expression
     *
     * @return the appropriate operand
     */

    public Expression getSearchExpression() {
        return filter.getOperands()[indexFirstOperand ? 1 : 0];
    }

    /**
     * Type-check the expression
     *
     * @param visitor         the expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     *                        The parameter is set to null if it is known statically that the context item will be undefined.
     *                        If the type of the context item is not known statically, the argument is set to
     *                        {@link net.sf.saxon.type.Type#ANY_ITEM}
     * @return the checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        // Returns this unchanged; neither child is type-checked again here.
        return this;
    }

    /**
     * Optimize the expression
     *
     * @param visitor         the expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     *                        The parameter is set to null if it is known statically that the context item will be undefined.
     *                        If the type of the context item is not known statically, the argument is set to
     *                        {@link net.sf.saxon.type.Type#ANY_ITEM}
     * @return the checked expression
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        // Returns this unchanged; neither child is optimized again here.
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        return new IndexedFilterExpression(
                (VariableReference)start.copy(), (ComparisonExpression)((Expression)filter).copy(), indexFirstOperand);
    }

    /**
     * Given an expression that is an operand of this IndexedFilterExpression, perform promotion of subexpressions
     * if appropriate.
     *
     * @param offer Details of the incoming promotion offer
     *
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // The offer may take this whole expression; if it does, the returned replacement is used
        // and neither child is touched.
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            // The base variable always receives the offer. The filter receives it only for inlining
            // variable references and replacing current().
            start = (VariableReference)doPromotion(start, offer);
            // only some kinds of promotion are passed on to the filter
            if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES || offer.action == PromotionOffer.REPLACE_CURRENT) {
                filter = (ComparisonExpression) doPromotion((Expression)filter, offer);
            }
        }
        return this;
    }

    /**
     * Get the immediate sub-expressions of this expression: the base expression and the filter.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original the original subexpression
     * @param replacement the replacement subexpression
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both children are tested, not just the first match, so a replacement shared by both
        // slots is applied twice. A replacement of the wrong class fails the cast with
        // ClassCastException.
        boolean found = false;
        if (start == original) {
            start = (VariableReference)replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression)replacement;
            found = true;
        }
        return found;
    }

    /**
     * Get the static cardinality of the expression
     */

    public int computeCardinality() {
        // Always zero or more, whatever the base cardinality, since the filter may select any
        // number of items.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        // Special properties are taken from the base variable alone.
        return start.getSpecialProperties();
    }

    /**
     * Determine whether two expressions are equivalent
     */

    public boolean equals(Object other) {
        // indexFirstOperand is not compared, so two expressions differing only in which operand is
        // indexed are equal. hashCode uses the same two fields, which keeps it consistent with
        // this method.
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression otherFilter = (IndexedFilterExpression)other;
            return (start.equals(otherFilter.start) &&
                    filter.equals(otherFilter.filter));
        } else {
            return false;
        }
    }

    public int hashCode() {
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }

    /**
     * Evaluate the expression in a given context to return an iterator over a sequence
     * @param context  supplies the run-time context for evaluating the expression
     * @return an iterator over the sequence of values
     * @throws net.sf.saxon.trans.XPathException if a dynamic evaluation error occurs
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Evaluate the base expression, and ensure that it is in indexed form
        ValueRepresentation base = start.evaluateVariable(context);
        // An IndexedValue held in the variable is reused directly. Any other value is wrapped in a
        // new IndexedValue here.
        IndexedValue startValue;
        if (base instanceof IndexedValue) {
            startValue = (IndexedValue)base;
        } else {
            Binding binding = start.getBinding();
            // For a function parameter, the index is written back into the local slot, so later
            // evaluations in the same call find an IndexedValue and skip rebuilding it.
            if (binding instanceof UserFunctionParameter) {
                startValue = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), startValue);
            } else {
                // For any other binding, a diagnostic goes to standard error. The index is then
                // rebuilt on every evaluation, because nothing is stored.
                System.err.println("*** Internal problem: Base value for indexed filter is not indexable (" + binding.getClass().getName() + ")");
                startValue = new IndexedValue(Value.asValue(base).iterate());
            }
        }

        Expression[] operands = filter.getOperands();
        // This selects the same operands as getUseExpression and getSearchExpression.
        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression valueExpression = operands[indexFirstOperand ? 1 : 0];

        // Get the relevant atomic comparer, and give it the dynamic context.

        AtomicComparer comparer = filter.getAtomicComparer();
        // provideContext returns the comparer to use, so the result must replace the original.
        comparer = comparer.provideContext(context);

        SequenceIterator values = valueExpression.iterate(context);

        return startValue.findItems(
                use,
                values,
                filter.convertsUntypedToOther(),
                comparer,
                context);
    }

    /**
     * The 0x3e1 mask applies only to the filter's dependencies; those of the base variable are
     * kept whole.
     */
    public int computeDependencies() {
        // Only some of the filter's dependencies are passed on; those on the focus are dropped.

        return start.getDependencies() |
            (((Expression)filter).getDependencies() & 0x3e1);
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        // This records which side of the comparison is indexed, since the filter's own output does
        // not show it.
        out.emitAttribute("use", indexFirstOperand ? "left" : "right");
        start.explain(out);
        ((Expression)filter).explain(out);
        out.endElement();
    }

}
