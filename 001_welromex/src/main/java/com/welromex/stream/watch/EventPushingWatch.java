package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.validate.AbstractWatch;

import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A Watch represents a streamable axis step: it registers interest in certain events as they
 * arrive (represented by nodes in the FleetingOM), it receives the nodes, and does something
 * with each node. A watch typically appears as the controlling callback on a Feed.
 *
 * This class is an abstract superclass for watches that send their output to a SequenceReceiver.
 *
 * @see com.welromex.stream.feed.Feed
 */

public abstract class EventPushingWatch extends AbstractWatch  {

    private SequenceReceiver result;    // the place where output is to be sent.
    private Stack<XPathContext> contextStack;   // the dynamic evaluation context
    private Expression expression;      // the expression that defines the action to be performed

    /**
     * Opened in open() and closed in close(); a null feed is allowed.
     */
    private Feed parentExpressionFeed;
    // a feed that is opened and closed together with this watch

    /**
     * Create a(n) EventPushingWatch
     *
     * @param expression    the expression to be evaluated
     * @param result        the place where output of results is to be sent
     * @param contextStack  the context for expression evaluation (represented as a stack)
     */

    public EventPushingWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        this.expression = expression;
        this.result = result;
        this.contextStack = contextStack;
        // This dereferences result, so a null result fails at construction.
        setPipelineConfiguration(result.getPipelineConfiguration());
    }


    /**
     * Get the destination for output of the instruction
     *
     * @return the destination
     */
    public SequenceReceiver getResult() {
        return result;
    }

    public Expression getExpression() {
        return expression;
    }

    public XPathContext getContext() {
        // Always the innermost context; subclasses push their own context at open time and pop it
        // at close.
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    public void setParentExpressionFeed(Feed feed) {
        parentExpressionFeed = feed;
        // The feed's configuration is used only if none has been set yet.
        if (getPipelineConfiguration()==null && feed != null) {
            setPipelineConfiguration(feed.getPipelineConfiguration());
        }
    }

    public Feed getParentExpressionFeed() {
        return parentExpressionFeed;
    }

    @Override
    public void open() throws XPathException {
        if (parentExpressionFeed != null) {
            parentExpressionFeed.open();
        }
    }

    @Override
    public void close() throws XPathException {
        if (parentExpressionFeed != null) {
            parentExpressionFeed.close();
        }
    }
}
