package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * An abstract Feed that splits an input sequence into a sequence of subsequences.
 */
public abstract class GroupingFeed extends ItemFeed {

    private XPathContext localContext;
    private ForEachGroup controllingExpression;
    /**
     * Receives one open and one close around the whole input, while the result feed receives an
     * open/close pair for each group.
     */
    private Feed outerFeed;
    private boolean started = false;

    public GroupingFeed(GroupVariableReference expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void setOuterFeed(Feed out) {
        outerFeed = out;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }

    /**
     * Set "parent expression", which is the for-each-group expression controlling this feed. This allows
     * subclasses to obtain information about the grouping criteria.
     *
     * @param controllingExpression the "parent expression, which is the for-each-group expression controlling this feed
     */
    public void setControllingExpression(ForEachGroup controllingExpression) {
        this.controllingExpression = controllingExpression;
    }

    /**
     * Get the "parent expression", which is the for-each-group expression controlling this feed. This allows
     * subclasses to obtain information about the grouping criteria.
     *
     * @return the "parent expression", which is the for-each-group expression controlling this feed
     */
    public ForEachGroup getControllingExpression() {
        return controllingExpression;
    }

    /**
     * Open the feed
     *
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */
    public void open() throws XPathException {
        // The local context is pushed onto the context stack, so feeds further down evaluate
        // against the current item set here.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
        outerFeed.open();
    }

    /**
     * Process a node from the input stream
     *
     * @param item the item to be processed. It is appended to the current group, a new group being
     *             started first if the grouping criteria require it
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */
    public void append(Item item) throws XPathException {

        XPathContext context = getLocalContext();
        ((ManualIterator) context.getCurrentIterator()).setContextItem(item);

        // started is still false for the first item, so atStart is true only then.
        if (isStartOfNewGroup(!started, context)) {
            // The previous group is closed before the next is opened, so groups never overlap.
            if (started) {
                getResult().close();
            }
            getResult().open();
        }
        started = true;
        getResult().append(item);
    }

    protected abstract boolean isStartOfNewGroup(boolean atStart, XPathContext context)
            throws XPathException;

    public void close() throws XPathException {
        // Empty input never opens a group, so the result feed then gets no close either.
        if (started) {
            getResult().close();
            started = false;
        }
        getContextStack().pop();
        outerFeed.close();
    }
}
