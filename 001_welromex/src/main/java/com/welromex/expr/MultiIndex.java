package com.welromex.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.ComparisonKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
  * This class is a wrapper around a value, the value being supplied as the operand
  * of a key() call. It maintains indexes based on the primitive type of the atomic values
  * in the sequence, so we can quickly identify keys that are comparable.
  */

public class MultiIndex {

    /**
     * The grounded sequence whose items are indexed. Index entries refer to items by their
     * zero-based position in this sequence.
     */
    private GroundedValue indexedValue;

    /**
     * One ValueIndex per target conversion type, built lazily by findItems the first time that
     * type is sought.
     */
    private List<ValueIndex> indexList = new ArrayList<ValueIndex>(4);

    /**
    * Create a MultiIndex for an existing set of items
     *
     * @param indexedValue The set of items to be indexed. These may be nodes or values.
     * Each item is labelled with its position in the sequence.
    */

    public MultiIndex(GroundedValue indexedValue) {
        // No index is built here. Construction costs nothing until a lookup needs an index for a
        // particular type.
        this.indexedValue = indexedValue;
    }

    /**
    * Build an index for an expression test that is comparable to a particular target type.
     * @param use The expression used to define the index
     * @param untypedType The target type for comparison
     * @param tester Routine for testing that values are comparable
     * @param context Dynamic XPath context
     * @param comparer The AtomicComparer used to allow lookup in the index
     * @return a newly constructed index
     * @throws XPathException if a dynamic error occurs
    */

    private ValueIndex buildIndex(
                Expression use, BuiltInAtomicType untypedType,
                PrimitiveTypeTester tester,
                XPathContext context, AtomicComparer comparer)
    throws XPathException {
        // Maps each comparison key to the set of item positions that produced it. A set is used so
        // that one item yielding the same key twice is recorded only once.
        final HashMap<ComparisonKey, IntArraySet> index = new HashMap<ComparisonKey, IntArraySet>(100);
        ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);
        SequenceIterator iter = indexedValue.iterate();
        // The use expression is evaluated with the indexed item as its context item, because the
        // new context's current iterator is the one walking indexedValue.
        XPathContext childContext = context.newContext();
        childContext.setCurrentIterator(iter);
        Item item;
        int pos = 0;
        final ConversionRules rules = context.getConfiguration().getConversionRules();
        // Only untypedAtomic keys are converted to the target type. Keys of any other type are
        // indexed as they are.
        final StringConverter untypedConverter = rules.getStringConverter(untypedType);
        // pos follows iter, so pos is the zero-based position of the current item in indexedValue.
        // It must be incremented once per item, even if the use expression yields no keys.
        while (true) {
            item = iter.next();
            if (item == null) {
                break;
            }
            // An item may yield zero, one or many keys. Each key maps back to the same position.
            SequenceIterator vals = use.iterate(childContext);

            while (true) {
                AtomicValue val = (AtomicValue)vals.next();
                if (val == null) break;

                // Convert an untypedAtomic value to the target type of the index

                AtomicValue converted = val;
                if (val instanceof UntypedAtomicValue) {
                    final ConversionResult result = untypedConverter.convert(val);
                    // A single unconvertible untypedAtomic key aborts the whole build with
                    // FORG0001. No partial index is kept.
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " +
                                untypedType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException dynErr = new XPathException(msg);
                        dynErr.setErrorCode("FORG0001");
                        dynErr.setXPathContext(context);
                        throw dynErr;
                    }
                    converted = (AtomicValue)result;
                }

                // Check that the indexed type is comparable, once for each primitive type present

                boolean added = typesPresent.add(converted.getPrimitiveType().getFingerprint());
                // The comparability test runs only the first time each primitive type is met, not
                // once per value.
                if (added) {
                   tester.test(val.getPrimitiveType());
                }

                // Add the value to the index

                ComparisonKey x = getComparisonKey(converted, comparer);
                IntArraySet list = index.get(x);
                if (list == null) {
                    list = new IntArraySet();
                    index.put(x, list);
                }
                // Positions are added in increasing order, because pos never decreases.
                list.add(pos);
            }
            pos++;
        }
        // The primitive types recorded here are used later to check comparability against new
        // lookup types, and to drive conversions for untyped lookups.
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    /**
     * Get the comparison key of a value. Numeric values of all types share one kind of key, so
     * that equal numbers of different types (integer 7, double 7.0e0) have equal keys.
     * @param value the value
     * @param comparer the comparer that gives the keys of other values
     * @return the comparison key
     * @throws XPathException if the comparer cannot make a key
     */

    public static ComparisonKey getComparisonKey(AtomicValue value, AtomicComparer comparer) throws XPathException {
        return value instanceof NumericValue ? new ComparisonKey(StandardNames.XS_NUMERIC, value) : comparer.getComparisonKey(value);
    }

    /**
    * Find a ValueIndex (if one exists) for a given sought type
     * @param soughtType The given type
     * @return If found, the appropriate index, otherwise null
    */

    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        // Scans from the most recently added index backwards. At most one index per type is ever
        // added, because findItems only builds an index when this search returns null.
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

    /**
    * Find items in the index, given a context value.
    * @param use the expression that is used to generate the lookup value, and to distinguish index entries.
    *      In a key() call, this is the second argument of the key function.
    * @param values iterator over the key values for which matching nodes are sought.
    * @param convertUntypedToOther True if untyped atomic values in the input are to be converted to the type of
    * the other operand rather than to strings
    * @param firstOnly true if we only want to find the first match
    * @param comparer a comparer used to build comparison keys for the hash map
    * @param context the dynamic context
    * @return an iterator over the item(s) in the sequence that are indexed by the specified key values.
    */

    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther,
                                            boolean firstOnly, AtomicComparer comparer, XPathContext context)
            throws XPathException {

        // This code is designed to be used in inner loops, so it doesn't actually
        // create the set until it is needed
        IntSet selectedItems = null;
        // selectedItems stays null until some key value matches. That null state is what
        // distinguishes "nothing found" from an empty result set.
        ConversionRules rules = context.getConfiguration().getConversionRules();

        for (AtomicValue value; (value = (AtomicValue) values.next()) != null;) {

            BuiltInAtomicType prim;
            // Integer lookups are mapped to the decimal index, so integer and decimal keys share
            // one index. An untypedAtomic lookup value gives prim = UNTYPED_ATOMIC, which is
            // handled in the final branch.
            if (convertUntypedToOther) {
                prim = value.getPrimitiveType();
                if (prim.equals(BuiltInAtomicType.INTEGER)) {
                    prim = BuiltInAtomicType.DECIMAL;
                }
            } else {
                prim = BuiltInAtomicType.STRING;
            }
            // soughtType is the unmapped primitive type of the lookup value, for example integer
            // rather than decimal. It is used only for comparability checks.
            final BuiltInAtomicType soughtType = value.getPrimitiveType();

            ValueIndex vi = findIndex(prim);
            PrimitiveTypeTester tester;

            if (vi == null) {

                // There is no index for this type of converted value. Construct one!

                if (convertUntypedToOther) {
                    // General comparison rules: an untypedAtomic on either side is always
                    // accepted. Otherwise the two primitive types must be guaranteed comparable,
                    // or XPTY0004 is raised.
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            if (!(type == BuiltInAtomicType.UNTYPED_ATOMIC ||
                                    soughtType == BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                boolean comparable = Type.isGuaranteedComparable(type, soughtType, false);
                                if (!comparable) {
                                    String message = "General comparison: cannot compare " + type + " to " + soughtType;
                                    XPathException err = new XPathException(message);
                                    err.setErrorCode("XPTY0004");
                                    err.setIsTypeError(true);
                                    throw err;
                                }
                            }
                        }
                    };
                } else {
                    // Value comparison rules: untypedAtomic is treated as string on both sides
                    // before the comparability check.
                    tester = new PrimitiveTypeTester() {
                        public void test(BuiltInAtomicType type) throws XPathException {
                            BuiltInAtomicType indexed = type;
                            if (indexed == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                indexed = BuiltInAtomicType.STRING;
                            }
                            BuiltInAtomicType sought = soughtType;
                            if (sought == BuiltInAtomicType.UNTYPED_ATOMIC) {
                                sought = BuiltInAtomicType.STRING;
                            }
                            if (!Type.isGuaranteedComparable(indexed, sought, false)) {
                                String message = "Value comparison: cannot compare " + type + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }
                    };
                }
                // Building the index runs the tester over every primitive type present, so an
                // incomparable indexed value fails here, on the first lookup.
                vi = buildIndex(use, prim, tester, context, comparer);
                indexList.add(vi);
            } else {

                // An index exists for the converted type.
                // If the lookup type wasn't untyped, we need to confirm that all the types in the index
                // are comparable to the lookup type (key(1, "A") fails against <x>99</x><x>A</x>)

                if (soughtType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                     // typesChecked caches sought types that have already passed. Each sought type
                     // is therefore checked against typesPresent at most once per index.
                     if(!vi.typesChecked.contains(soughtType.getFingerprint())) {
                        IntIterator ii = vi.typesPresent.iterator();
                        while (ii.hasNext()) {
                            int type = ii.next();
                            final BuiltInAtomicType indexedType = (BuiltInAtomicType)BuiltInType.getSchemaType(type);
                            if (!Type.isGuaranteedComparable(soughtType, indexedType, false)) {
                                String message = "Cannot compare " + indexedType + " to " + soughtType;
                                XPathException err = new XPathException(message);
                                err.setErrorCode("XPTY0004");
                                err.setIsTypeError(true);
                                throw err;
                            }
                        }

                        vi.typesChecked.add(soughtType.getFingerprint());
                    }
                }

            }

            // If the index type is untyped atomic, we need to look up the value converted to
            // every type present in the index.
            // Otherwise the comparison key finds all matching values directly.

            if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {

                // Every type present must convert successfully. A failure for any one type raises
                // FORG0001, even if a conversion to another type would have matched.
                IntIterator ii = vi.typesPresent.iterator();
                while (ii.hasNext()) {
                    int type = ii.next();

                    // For each possible target type of a conversion, convert the value to that type

                    BuiltInAtomicType requiredType = (BuiltInAtomicType)BuiltInType.getSchemaType(type);
                    ConversionResult result = Converter.convert(value, requiredType, rules);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " +
                                requiredType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException dynErr = new XPathException(msg);
                        dynErr.setErrorCode("FORG0001");
                        dynErr.setXPathContext(context);
                        throw dynErr;
                    }
                    AtomicValue conv = (AtomicValue)result;

                    // Get list of nodes whose key matches.

                    IntSet list = vi.index.get(getComparisonKey(conv, comparer));
                    if (list != null) {
                        if (selectedItems == null) {
                            // The first match is copied rather than shared, so the result never
                            // aliases a set stored in the index.
                            selectedItems = list.copy();
                        } else {
                            // Union of a set of nodes
                            selectedItems = selectedItems.union(list);
                        }
                    }
                }

            } else {
                // Get list of nodes whose key matches.

                IntSet list = vi.index.get(getComparisonKey(value, comparer));
                if (list != null) {
                    if (selectedItems == null) {
                        selectedItems = list.copy();
                    } else {
                        // Union of a set of nodes
                        selectedItems = selectedItems.union(list);
                    }
                }
            }

            // Finished processing this value from the sequence of keys.
            // If firstOnly is set, return the first item that was found

            if (firstOnly && selectedItems != null && !selectedItems.isEmpty()) {
                IntIterator it = selectedItems.iterator();
                if (it.hasNext()) {
                    return SequenceTool.itemAt(indexedValue, it.next()).iterate();
                }
            }
        }

        // All the values have been processed.

        if (selectedItems == null) {
            // No keys found
            return EmptyIterator.getInstance();
        }
        // Shortcuts avoid wrapping a set iterator when the result has zero or one item.
        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.getInstance();
        }
        if (size == 1) {
            IntIterator it = selectedItems.iterator();
            if (it.hasNext()) {
                return SequenceTool.itemAt(indexedValue, it.next()).iterate();
            }
        }
        return new SelectedItemsIterator(selectedItems);

    }

    /**
     * SelectedItemsIterator is a SequenceIterator over a set of items identified by their numeric labels.
     */

    private class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        /**
         * The set of positions to deliver. getAnother() re-iterates it from the start.
         */
        IntSet selection;
        IntIterator iter;
        /**
         * position is one-based after the first next() and counts items delivered so far.
         */
        int position = 0;
        int current = 0;

        public SelectedItemsIterator(IntSet selection) {
            this.selection = selection;
            this.iter = selection.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Item next() throws XPathException {
            if (iter.hasNext()) {
                position++;
                current = iter.next();
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                return null;
            }
        }

        public Item current() {
            try {
                return SequenceTool.itemAt(indexedValue, current);
            } catch (XPathException err) {
                throw new AssertionError("Rereading an item failed");
            }
        }

        public int position() {
            return position;
        }

        public void close() {}

        public SequenceIterator getAnother() throws XPathException {
            return new SelectedItemsIterator(selection);
        }

        /**
         * The length is known without iterating, because it is the size of the position set.
         */
        public int getLength() throws XPathException {
            return selection.size();
        }

        public int getProperties() {
            // last-position-finder and lookahead
            return 6;
        }
    }

    /**
    * A ValueIndex maps comparison keys to the positions of the items having that key,
     * for values converted to a single type (untypedType).
    */

    private static class ValueIndex {

        public BuiltInAtomicType untypedType;
        public IntSet typesPresent;             // The primitive types present in the index
        /**
         * Filled only by findItems when an existing index is reused. It is not filled when the
         * index is first built.
         */
        public IntSet typesChecked;             // The types whose comparability to the indexed types has already been checked
        public HashMap<ComparisonKey, IntArraySet> index;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap<ComparisonKey, IntArraySet> index) {
            this.untypedType = untypedType;
            typesPresent = new IntArraySet();
            typesChecked = new IntArraySet();
            this.index = index;
        }
    }

    /**
     * Interface used as a callback to test that two primitive types can be compared
     */

    private interface PrimitiveTypeTester {

        /**
         * Test that a value can be compared to a given type
         * @param type the test type
         * @throws XPathException if the values cannot be compared
         */
        public void test(BuiltInAtomicType type) throws XPathException;
    }


}
