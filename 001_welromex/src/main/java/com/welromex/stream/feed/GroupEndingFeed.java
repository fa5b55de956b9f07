/*
 * Starts a new group on the first item and on any item that follows one matching the group-ending
 * pattern, so each matching item is the last item of its group.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trans.XPathException;

/**
 * Class supporting group-ending-with.
 */
public class GroupEndingFeed extends GroupingFeed {

    private Pattern pattern;
    private boolean atBoundary = true;

    public GroupEndingFeed(GroupVariableReference expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void open() throws XPathException {
        pattern = ((PatternSponsor) getControllingExpression().getGroupingKey()).getPattern();
        super.open();
    }

    protected boolean isStartOfNewGroup(boolean atStart, XPathContext context) throws XPathException {
        // The decision uses the previous item's match, held in atBoundary, before the current item
        // is tested; for example, with items a, b, c where only b matches, a starts a group, b
        // joins it, and c starts the next.
        boolean result = atStart || atBoundary;
        atBoundary = pattern.matches(context.getContextItem(), context);
        return result;
    }
}
