package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * A CountFeed implements count() in push mode: it counts the items it receives and delivers the
 * count when the input is closed
 */
public class CountFeed extends ItemFeed {

    private long count = 0;

    public CountFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void open() throws XPathException {
        // Reset here so that a reopened feed counts from zero.
        count = 0;
        super.open();
    }

    public void append(Item item) throws XPathException {
        // Items are counted and not passed on.
        count++;
    }

    public void close() throws XPathException {
        // A count is always delivered; empty input gives 0.
        getResult().append(Int64Value.makeIntegerValue(count));
        count = 0;
        super.close();
    }
}
