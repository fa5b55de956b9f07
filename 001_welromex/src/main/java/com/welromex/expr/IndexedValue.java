package com.welromex.expr;

import java.util.IdentityHashMap;
import java.util.Map;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A sequence held in memory (the value of a variable that is filtered inside a loop) together
 * with indexes on it. The items are indexed, for each "use" expression (the operand of the
 * filter's comparison that depends on the item being filtered), by a MultiIndex, which builds
 * an index for each type of search value the first time it is needed.
 */
public class IndexedValue extends SequenceExtent<Item> {

    /** The indexes built so far, by use expression */
    private final Map<Expression, MultiIndex> indexes = new IdentityHashMap<Expression, MultiIndex>();

    /**
     * Read a sequence into memory. No index is built until one is asked for.
     * @param iter the items of the sequence
     * @throws XPathException if reading the sequence fails
     */

    public IndexedValue(SequenceIterator iter) throws XPathException {
        // The whole sequence is read into memory here, even though no index is built yet.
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

    public synchronized SequenceIterator findItems(Expression use, SequenceIterator searchValues,
                                      boolean convertUntypedToOther, boolean firstOnly,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        // Indexes are keyed by identity. Two equal but distinct use expressions each get their own
        // index. The method is synchronized so that concurrent callers on one value never create
        // two indexes for the same use expression.
        MultiIndex index = indexes.get(use);
        if (index == null) {
            index = new MultiIndex(this);
            indexes.put(use, index);
        }
        // Search values are atomized first, so nodes are looked up by their atomized values.
        return index.findItems(use, Atomizer.getAtomizingIterator(searchValues, false),
                convertUntypedToOther, firstOnly, comparer, context);
    }
}
