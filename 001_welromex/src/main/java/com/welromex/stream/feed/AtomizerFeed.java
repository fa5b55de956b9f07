package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A <tt>AtomizerFeed</tt> is a kind of Feed that atomizes the nodes received as input
 */
public class AtomizerFeed extends ItemFeed {

    public AtomizerFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Pass on the atomized value of a node, or the item itself if it is not a node.
     *
     *
     * @param item The item from the higher level pipeline to be written
     * @throws XPathException if a component of the stream pipeline fails
     */

    public void append(Item item) throws XPathException {
        // A node may atomize to zero, one or several atomic values, and each is passed on
        // separately in order; other items pass through unchanged.
        Feed result = getResult();
        if (item instanceof NodeInfo) {
            SequenceIterator iter = ((NodeInfo) item).atomize().iterate();
            Item i;
            while ((i = iter.next()) != null) {
                result.append(i);
            }
        } else {
            result.append(item);
        }
    }
}
