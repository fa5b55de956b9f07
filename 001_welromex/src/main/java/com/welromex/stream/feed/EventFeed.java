package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * An EventFeed is a Feed for an instruction that writes its result as events to the receiver of
 * the current dynamic context (for example an element constructor, whose start and end tags are
 * written on open and close, with the streamed content written between). Items supplied to it are
 * written to that receiver. The Feed of the parent expression is opened and closed with this one.
 */
public class EventFeed implements Feed {

    /**
     * May be null.
     */
    private Expression expression;
    private Feed result;
    private Stack<XPathContext> contextStack;

    /**
     * Create an EventFeed
     *
     * @param expression           the instruction that owns this Feed (may be null)
     * @param parentExpressionFeed the Feed of the parent expression
     * @param contextStack         the stack of XPathContext objects
     */
    public EventFeed(Expression expression, Feed parentExpressionFeed, Stack<XPathContext> contextStack) {
        this.expression = expression;
        this.result = parentExpressionFeed;
        this.contextStack = contextStack;
    }

    public Expression getExpression() {
        return expression;
    }

    public Feed getResult() {
        return result;
    }

    public XPathContext getContext() {
        // The context is read from the stack on each call, so the feed always uses whichever
        // context is on top at that moment.
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        // Taken from the current context's receiver, not from the parent feed.
        return getContext().getReceiver().getPipelineConfiguration();
    }

    public void open() throws XPathException {
        // With no parent feed, open and close affect nothing beyond this feed.
        if (result != null) {
            result.open();
        }
    }

    /**
     * Write an item to the receiver of the current context, as the content of whatever the
     * instruction has started there
     *
     * @param item the item to be written
     */
    public void append(Item item) throws XPathException {
        // Items go to the context's receiver and never to the parent feed; the parent only sees
        // open and close.
        getContext().getReceiver().append(item, 0, NodeInfo.ALL_NAMESPACES);
    }

    public void close() throws XPathException {
        if (result != null) {
            result.close();
        }
    }
}
