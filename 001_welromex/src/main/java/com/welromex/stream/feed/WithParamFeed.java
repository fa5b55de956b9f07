package com.welromex.stream.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A WithParamFeed supplies the values for a set of with-param instructions in a recursive call, in which
 * one of the parameters is being supplied in streaming manner
 */

public class WithParamFeed extends ItemFeed {
    /**
     * Items of the streamed parameter are held here in arrival order.
     */
    private List<Item> inputValue = new ArrayList<Item>(4);

    public WithParamFeed(Expression exp, Feed result, Stack<XPathContext> contextStack) {
        super(exp, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    public void close() throws XPathException {
        throw new UnsupportedOperationException("with-param streaming is broken");
    }
}
