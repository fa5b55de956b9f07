package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trans.XPathException;

/**
 * A group ends after a node matching the pattern, so the next node starts a new group.
 */
public class GroupEndingWatch extends GroupingWatch {

    /**
     * Pattern to be matched at the end of each group
     */

    private Pattern pattern;
    /**
     * The match result is carried forward one node: a match on node n makes node n+1 a start.
     */
    private boolean atBoundary = true;

    public GroupEndingWatch(GroupVariableReference expression, Feed out, Stack<XPathContext> contextStack) {
        super(expression, out, contextStack);
    }

    @Override
    public void open() throws XPathException {
        pattern = ((PatternSponsor) getControllingExpression().getGroupingKey()).getPattern();
        super.open();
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
        boolean result =  atStart || atBoundary;
        // Evaluated for every node, including the first, so the next call sees this node's result.
        atBoundary = pattern.matches(context.getContextItem(), context);
        return result;
    }
}
