package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An ItemFeed is a Feed that evaluates an expression in push mode, passing the items of its result
 * to the next Feed up the pipeline (its result). By default open and close are passed on to the
 * result.
 */
public abstract class ItemFeed implements Feed {

    private Expression expression;
    private Feed result;
    private Stack<XPathContext> contextStack;

    /**
     * Create an ItemFeed associated with a particular Expression
     *
     * @param expression   the Expression that owns this Feed
     * @param result       the next Feed in the chain up the pipeline
     * @param contextStack the stack of XPathContext objects
     */
    public ItemFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        this.expression = expression;
        this.result = result;
        this.contextStack = contextStack;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Get the next Feed up the pipeline
     *
     * @return the Feed to which results are passed
     */
    public Feed getResult() {
        return result;
    }

    /**
     * Get the dynamic context: the one at the top of the context stack
     *
     * @return the current dynamic context
     */
    public XPathContext getContext() {
        // The context is read from the stack on every call rather than captured at construction,
        // so a context pushed after this Feed was made is the one seen.
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        // This delegates to the result, so every Feed in a chain reports the configuration of the
        // Feed at its top end.
        return result.getPipelineConfiguration();
    }

    /**
     * Subclasses that override open or close must still pass the call on, or the result Feed is
     * never opened or closed.
     */
    public void open() throws XPathException {
        result.open();
    }

    public abstract void append(Item item) throws XPathException;

    public void close() throws XPathException {
        result.close();
    }
}
