package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.ItemFeed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Passes items through to the next feed but ignores open and close, so one group's boundaries do
 * not open or close the downstream feed.
 */
public class GroupedItemStoppingFeed extends ItemFeed {


    /**
     * Create an ItemFeed associated with a particular Expression
     *
     * @param expression the Expression that owns this Feed
     * @param result the next Feed in the chain up the pipeline
     * @param contextStack the stack of XPathContext objects
     */

    public GroupedItemStoppingFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    @Override
    public void open() throws XPathException {

    }

    @Override
    public void append(Item item) throws XPathException {
        getResult().append(item);
    }

    @Override
    public void close() throws XPathException {

    }
}
