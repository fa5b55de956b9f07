package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * An EmptyWatch implements empty() over streamed nodes: its result, delivered when it is closed,
 * is true if no node was selected
 */
public class EmptyWatch extends ComposingWatch {

    private Expression expression;
    private boolean found = false;

    public EmptyWatch(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public void open() throws XPathException {
        found = false;
        super.open();
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) {
        found = true;
        return null;
    }

    public void notifySelectedLeafNode(FleetingNode node, int locationId) {
        found = true;
    }

    public void endSelectedParentNode(int locationId) {
    }

    public void close() throws XPathException {
        getResult().append(BooleanValue.get(!found));
        super.close();
    }
}
