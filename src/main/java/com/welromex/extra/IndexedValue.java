package com.welromex.extra;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A materialized sequence that keeps an index of its items by the value of a use expression.
 */

public class IndexedValue extends Value {

    private Item[] items;
    // use expression -> Index of the positions of the items by their use values
    private HashMap indexes = new HashMap();

    public IndexedValue(SequenceIterator iterator) throws XPathException {
        SequenceExtent extent = new SequenceExtent(iterator);
        items = new Item[extent.getLength()];
        for (int i = 0; i < items.length; i++) {
            items[i] = extent.itemAt(i);
        }
    }

    public SequenceIterator iterate() throws XPathException {
        return new ArrayIterator(items);
    }

    /**
     * Find the items whose use value is equal to one of the sought values, in sequence order.
     * The index for the use expression is built on the first call and kept for later calls.
     *
     * @param use                   the expression giving the atomized values of an item (the
     *                              item is its context item)
     * @param soughtValues          the atomic values sought
     * @param convertUntypedToOther true for general comparison rules (an untyped value is
     *                              converted to the type of the other operand), false if untyped
     *                              values compare as strings
     * @param comparer              the comparer, which holds the collation
     * @param context               the dynamic context
     * @return the matching items
     * @throws XPathException if a use value cannot be evaluated or the values are not comparable
     */

    public SequenceIterator findItems(Expression use, SequenceIterator soughtValues, boolean convertUntypedToOther,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        Index index;
        synchronized (indexes) {
            index = (Index) indexes.get(use);
            if (index == null) {
                index = new Index(comparer, convertUntypedToOther);
                XPathContext c = context.newMinorContext();
                SequenceIterator iter = iterate();
                c.setCurrentIterator(iter);
                for (int i = 0; iter.next() != null; i++) {
                    SequenceIterator keys = use.iterate(c);
                    for (Item key; (key = keys.next()) != null; ) {
                        index.add((AtomicValue) key, i);
                    }
                }
                indexes.put(use, index);
            }
        }
        BitSet hits = new BitSet(items.length);
        for (Item sought; (sought = soughtValues.next()) != null; ) {
            index.find((AtomicValue) sought, hits, context);
        }
        Item[] found = new Item[hits.cardinality()];
        for (int i = hits.nextSetBit(0), n = 0; i >= 0; i = hits.nextSetBit(i + 1)) {
            found[n++] = items[i];
        }
        return new ArrayIterator(found);
    }

    /**
     * Positions of atomic values, found by equality (the "eq" of the comparer) under the rules of
     * a general comparison: typed values are hashed by their comparison keys; with
     * convertUntypedToOther, untyped values are kept apart and hashed again, converted to each
     * type that a probe needs (numeric types use xs:double, as the XPath 2.0 rules say).
     */

    static final class Index {

        private AtomicComparer comparer;
        private boolean convertUntyped;
        private HashMap typed = new HashMap();       // ComparisonKey -> BitSet of positions
        private HashSet types = new HashSet();       // comparison types of the typed values
        private List untyped = new ArrayList();      // untyped values, then their positions
        private HashMap converted = new HashMap();   // type -> (ComparisonKey -> BitSet)

        Index(AtomicComparer comparer, boolean convertUntyped) {
            this.comparer = comparer;
            this.convertUntyped = convertUntyped;
        }

        void add(AtomicValue value, int position) throws XPathException {
            if (convertUntyped && value instanceof UntypedAtomicValue) {
                untyped.add(value);
                untyped.add(new Integer(position));
            } else {
                types.add(comparisonType(value));
                put(typed, value, position);
            }
        }

        /**
         * Add to hits the positions of the values equal to the probe.
         */

        void find(AtomicValue probe, BitSet hits, XPathContext context) throws XPathException {
            if (convertUntyped && probe instanceof UntypedAtomicValue) {
                // converted to the type of each typed value; compared with untyped values as a string
                for (Iterator t = types.iterator(); t.hasNext(); ) {
                    lookup(typed, probe.convert((BuiltInAtomicType) t.next(), true, context).asAtomic(), hits);
                }
                if (!untyped.isEmpty()) {
                    lookup(convertedUntyped(BuiltInAtomicType.STRING, context), probe, hits);
                }
                return;
            }
            BuiltInAtomicType type = comparisonType(probe);
            for (Iterator t = types.iterator(); t.hasNext(); ) {
                BuiltInAtomicType other = (BuiltInAtomicType) t.next();
                if (!Type.isComparable(type, other, false)) {
                    throw new XPathException("Cannot compare " + type.getDisplayName() + " to " +
                            other.getDisplayName(), "XPTY0004", context);
                }
            }
            lookup(typed, probe, hits);
            if (!untyped.isEmpty()) {
                lookup(convertedUntyped(type, context), probe, hits);
            }
        }

        private HashMap convertedUntyped(BuiltInAtomicType type, XPathContext context) throws XPathException {
            HashMap map = (HashMap) converted.get(type);
            if (map == null) {
                map = new HashMap();
                for (int i = 0; i < untyped.size(); i += 2) {
                    AtomicValue value = ((AtomicValue) untyped.get(i)).convert(type, true, context).asAtomic();
                    put(map, value, ((Integer) untyped.get(i + 1)).intValue());
                }
                converted.put(type, map);
            }
            return map;
        }

        private void put(HashMap map, AtomicValue value, int position) throws XPathException {
            Object key = comparer.getComparisonKey(value);
            BitSet positions = (BitSet) map.get(key);
            if (positions == null) {
                positions = new BitSet();
                map.put(key, positions);
            }
            positions.set(position);
        }

        private void lookup(HashMap map, AtomicValue value, BitSet hits) throws XPathException {
            BitSet positions = (BitSet) map.get(comparer.getComparisonKey(value));
            if (positions != null) {
                hits.or(positions);
            }
        }

        // The type an untyped value is converted to when compared with this value
        private static BuiltInAtomicType comparisonType(AtomicValue value) {
            if (value instanceof NumericValue) {
                return BuiltInAtomicType.DOUBLE;
            }
            return value instanceof UntypedAtomicValue ? BuiltInAtomicType.STRING : value.getPrimitiveType();
        }
    }
}
