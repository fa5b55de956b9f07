/*
 * Implements for-each over a pushed sequence. Each arriving item becomes the context item, with
 * its position, for one evaluation of the controlled expression, and every item that evaluation
 * yields goes straight to the result.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A <tt>ForEachFeed</tt> is a kind of Feed that implements the for-each operator
 */
public class ForEachFeed extends ItemFeed {

    Expression step;
    XPathContext localContext;
    ManualIterator manual;

    public ForEachFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        step = ((ContextSwitchingExpression)expr).getControlledExpression();
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
    }

    public void open() throws XPathException {
        // The position restarts at zero on each open, so after the increment in append the first
        // item gets position 1.
        manual.setPosition(0);
        super.open();
    }

    public void append(Item item) throws XPathException {
        manual.setContextItem(item);
        manual.incrementPosition();
        SequenceIterator iter = step.iterate(localContext);
        Item i;
        while ((i = iter.next()) != null) {
            getResult().append(i);
        }
    }
}
