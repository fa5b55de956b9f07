package com.welromex.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A sequence held in memory (the value of a variable that is filtered inside a loop) together
 * with indexes on it. An index is built, the first time it is needed, for a "use" expression
 * (the operand of the filter's comparison that depends on the item being filtered): it maps the
 * comparison key of each value of the use expression to the positions of the items that have
 * that value. A lookup then finds the items matching the search values without comparing every
 * item. Cases that a key cannot decide (an untyped value compared with a typed one of another
 * kind, or values the comparer cannot key) are decided by comparing values as the comparison
 * expression itself does.
 */
public class IndexedValue extends SequenceExtent<Item> {

    /** The indexes built so far, by use expression and then by kind of comparer */
    private final Map<Expression, Map<String, Index>> indexes = new IdentityHashMap<Expression, Map<String, Index>>();

    /**
     * Read a sequence into memory. No index is built until one is asked for.
     * @param iter the items of the sequence
     * @throws XPathException if reading the sequence fails
     */

    public IndexedValue(SequenceIterator iter) throws XPathException {
        super(iter);
    }

    /**
     * Find the items for which the use expression has a value equal to one of the search values
     *
     * @param use the expression whose values are compared, evaluated with each item as context item
     * @param searchValues the values looked for
     * @param convertUntypedToOther true for a general comparison, where an untyped value is converted
     * to the type of the other operand; false for a value comparison, where it is compared as a string
     * @param firstOnly true if only the existence of a match is wanted: then the result holds at most
     * one item
     * @param comparer the comparer of the comparison, with its dynamic context supplied
     * @param context the dynamic context
     * @return the matching items, in the order of the sequence, each once
     * @throws XPathException if evaluating the use expression or comparing values fails
     */

    public SequenceIterator findItems(Expression use, SequenceIterator searchValues,
                                      boolean convertUntypedToOther, boolean firstOnly,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        Index index = getIndex(use, comparer, context);
        TreeSet<Integer> found = new TreeSet<Integer>();
        SequenceIterator search = Atomizer.getAtomizingIterator(searchValues, false);
        while (true) {
            AtomicValue s = (AtomicValue) search.next();
            if (s == null) {
                break;
            }
            index.lookup(s, convertUntypedToOther, comparer, context, found);
            if (firstOnly && !found.isEmpty()) {
                search.close();
                return SingletonIterator.makeIterator(itemAt(found.first()));
            }
        }
        if (found.isEmpty()) {
            return EmptyIterator.getInstance();
        }
        List<Item> result = new ArrayList<Item>(found.size());
        for (Integer pos : found) {
            result.add(itemAt(pos));
        }
        return new SequenceExtent<Item>(result).iterate();
    }

    private synchronized Index getIndex(Expression use, AtomicComparer comparer, XPathContext context) throws XPathException {
        Map<String, Index> byComparer = indexes.get(use);
        if (byComparer == null) {
            byComparer = new HashMap<String, Index>(4);
            indexes.put(use, byComparer);
        }
        String comparerKey = comparer.getClass().getName() + "/" +
                (comparer.getCollator() == null ? "" : comparer.getCollator().getClass().getName() + "@" +
                        System.identityHashCode(comparer.getCollator()));
        Index index = byComparer.get(comparerKey);
        if (index == null) {
            index = new Index(use, comparer, context);
            byComparer.put(comparerKey, index);
        }
        return index;
    }

    /**
     * A comparison key for a value compared as a string
     */

    private static Object stringKey(AtomicValue v, AtomicComparer comparer) throws XPathException {
        return comparer.getComparisonKey(new StringValue(v.getStringValueCS()));
    }

    /**
     * The index of the values of one use expression
     */

    private class Index {

        /** keys of typed values (and, when every value is keyable, of untyped values as strings) */
        private final Map<Object, List<Integer>> typedKeys = new HashMap<Object, List<Integer>>();
        /** keys of untyped values, compared as strings */
        private final Map<Object, List<Integer>> untypedKeys = new HashMap<Object, List<Integer>>();
        /** values and positions for comparing one by one */
        private final List<AtomicValue> values = new ArrayList<AtomicValue>();
        private final List<Integer> positions = new ArrayList<Integer>();
        /** true if every typed value is a string, so an untyped search value can be keyed as a string */
        private boolean typedAllStrings = true;
        /** true if some value could not be keyed by the comparer */
        private boolean unkeyable = false;

        Index(Expression use, AtomicComparer comparer, XPathContext context) throws XPathException {
            XPathContextMinor c2 = context.newMinorContext();
            UnfailingIterator<Item> focus = iterate();
            c2.setCurrentIterator(focus);
            while (true) {
                Item item = focus.next();
                if (item == null) {
                    break;
                }
                int pos = focus.position() - 1;
                SequenceIterator vals = Atomizer.getAtomizingIterator(use.iterate(c2), false);
                while (true) {
                    AtomicValue v = (AtomicValue) vals.next();
                    if (v == null) {
                        break;
                    }
                    values.add(v);
                    positions.add(pos);
                    try {
                        if (v instanceof UntypedAtomicValue) {
                            add(untypedKeys, stringKey(v, comparer), pos);
                        } else {
                            if (!(v instanceof StringValue)) {
                                typedAllStrings = false;
                            }
                            add(typedKeys, comparer.getComparisonKey(v), pos);
                        }
                    } catch (ClassCastException e) {
                        unkeyable = true;
                    }
                }
            }
        }

        private void add(Map<Object, List<Integer>> map, Object key, int pos) {
            List<Integer> list = map.get(key);
            if (list == null) {
                list = new ArrayList<Integer>(2);
                map.put(key, list);
            }
            list.add(pos);
        }

        private void addAll(Map<Object, List<Integer>> map, Object key, TreeSet<Integer> found) {
            List<Integer> list = map.get(key);
            if (list != null) {
                found.addAll(list);
            }
        }

        /**
         * Add to found the positions of the items with a value equal to s
         */

        void lookup(AtomicValue s, boolean convertUntypedToOther, AtomicComparer comparer,
                    XPathContext context, TreeSet<Integer> found) throws XPathException {
            if (s instanceof NumericValue && ((NumericValue) s).isNaN()) {
                return;     // NaN is equal to nothing
            }
            if (unkeyable) {
                scan(s, convertUntypedToOther, comparer, context, found, false);
                return;
            }
            try {
                if (!convertUntypedToOther) {
                    // a value comparison: untyped values are strings
                    Object key = s instanceof UntypedAtomicValue ? stringKey(s, comparer) : comparer.getComparisonKey(s);
                    addAll(typedKeys, key, found);
                    addAll(untypedKeys, key, found);
                } else if (s instanceof UntypedAtomicValue) {
                    // against untyped values: compared as strings
                    Object key = stringKey(s, comparer);
                    addAll(untypedKeys, key, found);
                    // against typed values: converted to the type of each
                    if (typedAllStrings) {
                        addAll(typedKeys, key, found);
                    } else {
                        scan(s, true, comparer, context, found, true);
                    }
                } else {
                    addAll(typedKeys, comparer.getComparisonKey(s), found);
                    if (!untypedKeys.isEmpty()) {
                        if (s instanceof StringValue) {
                            addAll(untypedKeys, stringKey(s, comparer), found);
                        } else {
                            // the untyped values are converted to the type of s
                            scanUntyped(s, comparer, context, found);
                        }
                    }
                }
            } catch (ClassCastException e) {
                scan(s, convertUntypedToOther, comparer, context, found, false);
            }
        }

        /**
         * Compare s with each value (or each typed value), as the comparison expression does
         */

        private void scan(AtomicValue s, boolean convertUntypedToOther, AtomicComparer comparer,
                          XPathContext context, TreeSet<Integer> found, boolean typedOnly) throws XPathException {
            for (int i = 0; i < values.size(); i++) {
                AtomicValue v = values.get(i);
                if (typedOnly && v instanceof UntypedAtomicValue) {
                    continue;
                }
                boolean eq;
                if (convertUntypedToOther) {
                    eq = GeneralComparison.compare(v, Token.FEQ, s, comparer, true, context);
                } else {
                    // a value comparison: untyped values are strings, other kinds must be comparable
                    AtomicValue v1 = v instanceof UntypedAtomicValue ? new StringValue(v.getStringValueCS()) : v;
                    AtomicValue s1 = s instanceof UntypedAtomicValue ? new StringValue(s.getStringValueCS()) : s;
                    try {
                        eq = comparer.comparesEqual(v1, s1);
                    } catch (ClassCastException e) {
                        XPathException err = new XPathException("Cannot compare " +
                                v1.getPrimitiveType().getDisplayName() + " to " + s1.getPrimitiveType().getDisplayName());
                        err.setErrorCode("XPTY0004");
                        err.setIsTypeError(true);
                        throw err;
                    }
                }
                if (eq) {
                    found.add(positions.get(i));
                }
            }
        }

        private void scanUntyped(AtomicValue s, AtomicComparer comparer, XPathContext context,
                                 TreeSet<Integer> found) throws XPathException {
            for (int i = 0; i < values.size(); i++) {
                AtomicValue v = values.get(i);
                if (v instanceof UntypedAtomicValue &&
                        GeneralComparison.compare(v, Token.FEQ, s, comparer, true, context)) {
                    found.add(positions.get(i));
                }
            }
        }
    }
}
