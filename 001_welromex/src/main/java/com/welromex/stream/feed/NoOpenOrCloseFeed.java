/*
 * Passes each appended item straight to the parent feed and ignores open and close, so the
 * parent's open and close are never triggered from here.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class NoOpenOrCloseFeed extends ItemFeed {

    public NoOpenOrCloseFeed(Expression exp, Feed parentFeed, Stack<XPathContext> contextStack) {
        super(exp, parentFeed, contextStack);
    }

    public void open() {
    }

    public void append(Item item) throws XPathException {
        getResult().append(item);
    }

    public void close() {
    }
}
