/*
 * Passes each atomic value on only the first time its comparison key is seen, so the output keeps
 * first occurrences in input order. open clears the key set, settles the comparer, and then opens
 * the result.
 */
package com.welromex.stream.feed;

import java.util.HashSet;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.expr.sort.ComparisonKey;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A <tt>DistinctValuesFeed</tt> is a kind of Feed that avoids passing on a value if one with identical
 * value has already been seen.
 */
public class DistinctValuesFeed extends ItemFeed {

    private AtomicComparer atomicComparer;
    /**
     * Holds comparison keys rather than values, so two values are duplicates exactly when the
     * comparer gives them equal keys.
     */
    private HashSet<ComparisonKey> lookup = new HashSet<ComparisonKey>(40);

    public DistinctValuesFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    public void open() throws XPathException {
        lookup.clear();
        atomicComparer = ((DistinctValues) getExpression()).getAtomicComparer();
        // When no comparer was fixed in advance, one is built from the collator and from the
        // static primitive type of the first argument, at the time the feed opens.
        if (atomicComparer == null) {
            XPathContext context = getContext();
            int type = ((DistinctValues) getExpression()).getArguments()[0].getItemType(context.getConfiguration().getTypeHierarchy()).getPrimitiveType();
            atomicComparer = AtomicSortComparer.makeSortComparer(((DistinctValues) getExpression()).getCollator(context), type, context);
        }
        getResult().open();
    }

    public void append(Item item) throws XPathException {
        // Items must already be atomic; a node here fails the cast.
        AtomicValue next = (AtomicValue) item;
        ComparisonKey key = atomicComparer.getComparisonKey(next);
        // HashSet.add returns false when the key is already present, which drops the repeat.
        if (lookup.add(key)) {
            getResult().append(item);
        }
    }
}
