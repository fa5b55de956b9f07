package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trans.XPathException;

/**
 * Any node matching the pattern starts a new group, as does the first node.
 */
public class GroupStartingWatch extends GroupingWatch {


    /**
     * Pattern to be matched at the start of each group
     */

    private Pattern pattern;

    public GroupStartingWatch(GroupVariableReference expression, Feed out, Stack<XPathContext> contextStack) {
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
        return atStart || pattern.matches(context.getContextItem(), context);
    }
}
