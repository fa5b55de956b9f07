package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A ForEachComposingWatch is a Watch that evaluates the controlled expression of a
 * context-switching expression for each selected node, sending the resulting items to a Feed
 */
public class ForEachComposingWatch extends ComposingWatch {

    private XPathContext localContext;
    private Expression action;

    /**
     * Create a ForEachComposingWatch
     *
     * @param expression    the context-switching expression whose controlled expression is evaluated
     * @param result        the place where output of results is to be sent
     * @param contextStack  the context for expression evaluation (represented as a stack)
     */

    public ForEachComposingWatch(ContextSwitchingExpression expression, Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
        // Only the controlled expression is kept; it is evaluated once for each selected node.
        this.action = expression.getControlledExpression();
    }

    // Set up the evaluation environment at open time

    @Override
    public void open() throws XPathException {
        super.open();
        // The new context is pushed onto the shared stack, so close() must pop it before the feed
        // is closed.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
    }

    /**
     * Receive notification that a selected node has been encountered. At this point we evaluate the
     * controlled expression with the selected node as the context item.
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Feed parentFeed = getResult();
        // All the items are pushed to the feed at the start tag; nothing further happens at the
        // end tag.
        SequenceIterator stepIter = action.iterate(localContext);
        while (true) {
            Item item = stepIter.next();
            if (item == null) {
                break;
            }
            parentFeed.append(item);
        }
        return null;
    }

    /**
     * Receive notification of a leaf node that matches the selection
     * @param node the leaf node (element or attribute or text or namespace or PI)
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Feed parentFeed = getResult();
        SequenceIterator stepIter = action.iterate(localContext);
        while (true) {
            Item item = stepIter.next();
            if (item == null) {
                break;
            }
            parentFeed.append(item);
        }
    }

    /**
     * Receive notification that an end tag has occured, that matches the selection of this watch
     */

    public void endSelectedParentNode(int locationId) throws XPathException {
    }

    @Override
    public void close() throws XPathException {
        getContextStack().pop();
        super.close();
    }

}
