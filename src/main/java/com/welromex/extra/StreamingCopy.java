/*
 * Turns a doc() or document() call into a stream of parse events instead of a built tree, and
 * collects copies of the selected elements and attributes as the events pass. CopyReceiver tracks
 * the open element path and the namespaces declared at each level, and asks the Selection whether
 * each element or attribute matches. It forwards every event to all copies still open, so nested
 * matches are built side by side. Only after the whole document has been sent does iterate hand
 * the finished list to the filter.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterIterator;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Orphan;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Copies the nodes of a document that a selection matches, reading the document as a stream:
 * only the matching subtrees are built, each by its own TinyBuilder. The copies, in document
 * order, are then filtered by the predicate.
 */

public class StreamingCopy extends Expression {

    /**
     * Must be a Doc or a Document call: iterate casts it to one of them to push the document into
     * the receiver.
     */
    private Expression document;    // a call on doc() or document()
    /**
     * Tests a path of element fingerprints, plus an attribute fingerprint or -1; it is not a child
     * expression, so copy shares it.
     */
    private Selection selection;
    private Expression filter;      // evaluated with each copy as the context item

    public StreamingCopy(Expression document, Selection selection, Expression filter) {
        this.document = document;
        this.selection = selection;
        this.filter = filter;
        adoptChildExpression(document);
        adoptChildExpression(filter);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return AnyNodeTest.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Focus dependencies of the filter are dropped, while its other dependencies, such as on
     * variables, pass through along with those of the document call.
     */
    public int computeDependencies() {
        // the filter's focus is the copied node, not the focus of this expression
        return document.getDependencies() | (filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
    }

    /**
     * Both children are copied; the selection object is shared by the original and the copy.
     */
    public Expression copy() {
        return new StreamingCopy(document.copy(), selection, filter.copy());
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        }
        // iterate reads the document through the call itself, so no offer may lift the call out
        if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES || offer.action == PromotionOffer.REPLACE_CURRENT) {
            // Only these two kinds of offer are passed into the children; other offers stop here,
            // leaving both children in place.
            document = doPromotion(document, offer);
            filter = doPromotion(filter, offer);
        }
        return this;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(document, filter);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (document == original) {
            document = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        CopyReceiver receiver = new CopyReceiver();
        receiver.setPipelineConfiguration(context.getController().makePipelineConfiguration());
        // Anything that is not a Doc is cast to Document, so any other expression here fails with
        // a ClassCastException.
        if (document instanceof Doc) {
            ((Doc) document).sendDocument(context, receiver);
        } else {
            ((Document) document).sendDocuments(context, receiver);
        }
        // All events have arrived by now, so each slot reserved in copies has been filled,
        // provided the source sent balanced start and end events.
        SequenceIterator copies = new ListIterator(receiver.copies);
        // A filter that is the literal true is skipped and the copies are returned directly;
        // otherwise each copy becomes the context item of the filter in turn.
        return Literal.isConstantBoolean(filter, true) ? copies : new FilterIterator(copies, filter, context);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        document.explain(out);
        filter.explain(out);
        out.endElement();
    }

    /**
     * Receives the document events, keeps the names of the open elements, and feeds every open
     * copy; starts a copy at each element or attribute that the selection matches.
     */

    private class CopyReceiver extends Sink {

        /**
         * A slot is reserved when a copy starts, so an element copy keeps the position of its
         * start tag even though copies nested in it finish first; for example, an outer match
         * takes slot 0 and an inner one slot 1, and slot 1 is filled first.
         */
        List copies = new ArrayList();      // the copies in document order
        /**
         * The depth stored is that of the element which started the copy, i.e. the copy's root.
         */
        private List active = new ArrayList();      // open copies: {TinyBuilder, Integer depth, Integer index}
        /**
         * Fingerprints of the open elements from the outermost; only the first depth entries are
         * meaningful.
         */
        private int[] path = new int[32];
        /**
         * A list is reused from one element to the next at the same depth and is cleared on each
         * startElement.
         */
        private List namespaces = new ArrayList();  // per depth: List of namespace codes declared there
        private int depth = 0;

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            // The array doubles when full, e.g. from 32 to 64 entries when a 33rd level opens.
            if (depth == path.length) {
                int[] p = new int[depth * 2];
                System.arraycopy(path, 0, p, 0, depth);
                path = p;
            }
            // Masking keeps only the fingerprint, dropping the prefix, so the path matches names
            // by namespace and local name.
            path[depth++] = nameCode & NamePool.FP_MASK;
            if (namespaces.size() < depth) {
                namespaces.add(new ArrayList());
            }
            ((List) namespaces.get(depth - 1)).clear();
            // Elements are tested with -1 in the attribute position, where attribute events pass
            // the attribute's own fingerprint.
            if (selection.matches(path, depth, -1, getNamePool())) {
                TinyBuilder builder = new TinyBuilder();
                builder.setPipelineConfiguration(getPipelineConfiguration());
                builder.setSystemId(getSystemId());
                builder.open();
                // The builder is registered before the loop below, so it receives this same
                // startElement and the matched element becomes the root of its own copy;
                // endElement later fills the null slot.
                active.add(new Object[]{builder, new Integer(depth), new Integer(copies.size())});
                copies.add(null);
            }
            for (int i = 0; i < active.size(); i++) {
                builder(i).startElement(nameCode, typeCode, locationId, properties);
            }
        }

        public void namespace(int namespaceCode, int properties) throws XPathException {
            ((List) namespaces.get(depth - 1)).add(new Integer(namespaceCode));
            for (int i = 0; i < active.size(); i++) {
                builder(i).namespace(namespaceCode, properties);
            }
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
            // The attribute goes to every open copy first, including one started by its own
            // element.
            for (int i = 0; i < active.size(); i++) {
                builder(i).attribute(nameCode, typeCode, value, locationId, properties);
            }
            // A matching attribute is copied at once as a standalone Orphan, after the slot its
            // element reserved, since an attribute has no further events to wait for.
            if (selection.matches(path, depth, nameCode & NamePool.FP_MASK, getNamePool())) {
                Orphan att = new Orphan(getConfiguration());
                att.setNodeKind(Type.ATTRIBUTE);
                att.setNameCode(nameCode);
                att.setStringValue(value.toString());
                att.setTypeAnnotation(typeCode);
                att.setSystemId(getSystemId());
                copies.add(att);
            }
        }

        public void startContent() throws XPathException {
            for (int i = 0; i < active.size(); i++) {
                Object[] copy = (Object[]) active.get(i);
                // Only the copy rooted at this element gets the inherited namespaces, and they are
                // sent before startContent, where the namespace events of an element belong.
                if (((Integer) copy[1]).intValue() == depth) {
                    inheritNamespaces((TinyBuilder) copy[0]);
                }
                builder(i).startContent();
            }
        }

        /**
         * A copied element keeps the namespaces in scope in the document: those its ancestors
         * declare for prefixes that it does not declare itself.
         */

        private void inheritNamespaces(TinyBuilder builder) throws XPathException {
            // Prefix codes already met; walking outward, the nearest declaration of a prefix is
            // met first and hides any further out.
            List prefixes = new ArrayList();
            for (int d = depth - 1; d >= 0; d--) {
                List declared = (List) namespaces.get(d);
                for (int j = 0; j < declared.size(); j++) {
                    int code = ((Integer) declared.get(j)).intValue();
                    // The code keeps the prefix code in the high 16 bits and the URI code in the
                    // low 16 bits.
                    Integer prefix = new Integer(code >>> 16);
                    // The element's own declarations (d equal to depth - 1) are marked as seen but
                    // not re-sent, since namespace() already forwarded them; if the root binds p
                    // to A and a selected child rebinds p to B, the child's copy keeps only B.
                    if (!prefixes.contains(prefix)) {
                        prefixes.add(prefix);
                        // an inherited undeclaration (URI code 0) has nothing to undo in the copy
                        if (d < depth - 1 && (code & 0xffff) != 0) {
                            builder.namespace(code, 0);
                        }
                    }
                }
            }
        }

        public void endElement() throws XPathException {
            // Walks backwards so that removing a finished copy does not skip the next entry.
            for (int i = active.size() - 1; i >= 0; i--) {
                Object[] copy = (Object[]) active.get(i);
                TinyBuilder builder = (TinyBuilder) copy[0];
                builder.endElement();
                // The copy rooted at the element ending here is closed and its tree placed in its
                // reserved slot; copies rooted further out stay open.
                if (((Integer) copy[1]).intValue() == depth) {
                    builder.close();
                    copies.set(((Integer) copy[2]).intValue(), builder.getCurrentRoot());
                    active.remove(i);
                }
            }
            // Depth drops only after the check above, which compares against the depth of the
            // ending element.
            depth--;
        }

        public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
            for (int i = 0; i < active.size(); i++) {
                builder(i).characters(chars, locationId, properties);
            }
        }

        public void processingInstruction(String target, CharSequence data, int locationId, int properties)
                throws XPathException {
            for (int i = 0; i < active.size(); i++) {
                builder(i).processingInstruction(target, data, locationId, properties);
            }
        }

        public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
            for (int i = 0; i < active.size(); i++) {
                builder(i).comment(chars, locationId, properties);
            }
        }

        private TinyBuilder builder(int i) {
            return (TinyBuilder) ((Object[]) active.get(i))[0];
        }
    }
}
