package com.welromex.stream.feed;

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
 * class supporting group-adjacent
 */
public class GroupAdjacentFeed extends GroupingFeed {

    /**
     * Comparison keys of the current group's grouping key; set by the first call, which always has
     * atStart true.
     */
    private List<ComparisonKey> currentGroupingComparisonKey;
    private AtomicComparer comparer;

    public GroupAdjacentFeed(GroupVariableReference expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void open() throws XPathException {
        // The comparer is fetched after the superclass opens, which creates the local context it
        // uses, and before any item arrives.
        super.open();
        comparer = getControllingExpression().getAtomicComparer(getLocalContext());
    }

    protected boolean isStartOfNewGroup(boolean atStart, XPathContext context) throws XPathException {
        Expression groupingKey = getControllingExpression().getGroupingKey();
        List<AtomicValue> key = new ArrayList<AtomicValue>();
        List<ComparisonKey> comparisonKey = new ArrayList<ComparisonKey>();
        // The grouping key may hold several values; their keys are kept in order and compared as a
        // whole list, so lists of different lengths never match.
        SequenceIterator iter = groupingKey.iterate(context);
        AtomicValue val;
        while ((val = (AtomicValue) iter.next()) != null) {
            key.add(val);
            comparisonKey.add(comparer.getComparisonKey(val));
        }
        // When atStart is true the stored key is not consulted, which matters because it is still
        // null before the first group.
        if (atStart || (!currentGroupingComparisonKey.equals(comparisonKey))) {
            // The key variable, if there is one, is bound only when a group starts, so it always
            // holds the key of the current group.
            if (getControllingExpression().getKeyBinding() != null) {
                context.setLocalVariable(getControllingExpression().getKeyBinding().getLocalSlotNumber(),
                        SequenceExtent.makeSequenceExtent(key));
            }
            currentGroupingComparisonKey = comparisonKey;
            return true;
        } else {
            return false;
        }
    }
}
