package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.ComparisonKey;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Starts a new group whenever the atomised grouping key differs from the previous node's key.
 */
public class GroupAdjacentWatch extends GroupingWatch {


    /**
     * Comparison keys of the current group
     */

    private List<ComparisonKey> currentGroupingComparisonKey;

    /**
     * Comparer used to compute the comparison keys
     */

    private AtomicComparer comparer;

    public GroupAdjacentWatch(GroupVariableReference expression, Feed out, Stack<XPathContext> contextStack) {
        super(expression, out, contextStack);
    }

    @Override
    public void open() throws XPathException {
        // The comparer is made after super.open, which creates the local context it uses.
        super.open();
        comparer = getControllingExpression().getAtomicComparer(getLocalContext());
    }

    /**
     * Check if a node starts a new group
     *
     * @param atStart True if this item is the first to be selected
     * @param context context for evaluating group by key
     * @return true if this item starts a new group
     * @throws XPathException if evaluation fails
     */

    @Override
    protected boolean isStartOfNewGroup(boolean atStart, XPathContext context) throws XPathException {
        // the first node is always the start of a new group
        Expression groupingKey = getControllingExpression().getGroupingKey();
        // Keys may hold several values; both lists are compared as whole lists, in order.
        List<AtomicValue> key = new ArrayList<AtomicValue>();
        List<ComparisonKey> comparisonKey = new ArrayList<ComparisonKey>();
        SequenceIterator iter = groupingKey.iterate(context);
        while (true) {
            AtomicValue val = (AtomicValue) iter.next();
            if (val == null) {
                break;
            }
            key.add(val);
            comparisonKey.add(comparer.getComparisonKey(val));
        }
        // currentGroupingComparisonKey is null until the first call, so atStart must be tested
        // first to avoid a null dereference.
        if(atStart || !currentGroupingComparisonKey.equals(comparisonKey)) {
            // The raw key values, not the comparison keys, are bound to the bind-grouping-key
            // slot, if there is one.
            if (getControllingExpression().getKeyBinding() != null) {
                context.setLocalVariable(getControllingExpression().getKeyBinding().getLocalSlotNumber(), SequenceExtent.makeSequenceExtent(key));
            }
            currentGroupingComparisonKey = comparisonKey;
            return true;
        }

        return false;
    }
}
