/*
 * Starts a new group on the first item and on every later item that matches the group-starting
 * pattern, which is taken from the for-each-group's grouping key when the feed opens.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trans.XPathException;

/**
 * Class supporting group-starting-with.
 */
public class GroupStartingFeed extends GroupingFeed {

    private Pattern pattern;

    public GroupStartingFeed(GroupVariableReference expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void open() throws XPathException {
        // Reading the pattern requires the controlling expression to have been set before open.
        pattern = ((PatternSponsor) getControllingExpression().getGroupingKey()).getPattern();
        super.open();
    }

    protected boolean isStartOfNewGroup(boolean atStart, XPathContext context) throws XPathException {
        return atStart || pattern.matches(context.getContextItem(), context);
    }
}
