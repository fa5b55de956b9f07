/*
 * Wraps a node-constructing expression so that its opening work runs when the feed opens and its
 * finishing work runs when it closes, with the events in between handled by the inherited
 * EventFeed behaviour. open and close make the same four-way choice on the kind of expression. The
 * per-instance stateStack carries whatever the left half keeps for the right half.
 */
package com.welromex.stream.feed;

import com.welromex.stream.adjunct.CopyAdjunct;
import com.welromex.stream.adjunct.DivisibleInstruction;
import com.welromex.stream.adjunct.DocumentInstrAdjunct;
import com.welromex.stream.adjunct.ElementInstrAdjunct;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.trans.XPathException;

/**
 * A <tt>ComplexNodeEventFeed</tt> is a kind of Feed that lets a divisible instruction do its
 * processing before and after the events passed to the result pipeline.
 */
public class ComplexNodeEventFeed extends EventFeed {

    /**
     * Holds what the left half stores for the right half of the same open/close pair, so an open
     * must be followed by its close before the feed is opened again.
     */
    private Stack<Object> stateStack = new Stack<Object>();

    public ComplexNodeEventFeed(Expression exp, Feed parentExpressionFeed, Stack<XPathContext> contextStack) {
        super(exp, parentExpressionFeed, contextStack);
    }

    public void open() throws XPathException {
        super.open();
        Expression exp = getExpression();
        // The engine's node constructors do not implement DivisibleInstruction; their two halves
        // are supplied by their adjuncts.
        if (exp instanceof DivisibleInstruction) {
            ((DivisibleInstruction) exp).processLeft(getContextStack(), stateStack);
        } else if (exp instanceof Copy) {
            CopyAdjunct.processLeft((Copy) exp, getContextStack(), stateStack);
        } else if (exp instanceof ElementCreator) {
            ElementInstrAdjunct.processLeft((ElementCreator) exp, getContextStack(), stateStack, null);
        } else {
            // Any expression that is none of the three other kinds is handled as a document
            // constructor, and close takes the matching branch.
            DocumentInstrAdjunct.processLeft(getContextStack(), stateStack);
        }
    }

    public void close() throws XPathException {
        Expression exp = getExpression();
        if (exp instanceof DivisibleInstruction) {
            ((DivisibleInstruction) exp).processRight(getContextStack(), stateStack);
        } else if (exp instanceof Copy) {
            CopyAdjunct.processRight((Copy) exp, getContextStack(), stateStack);
        } else if (exp instanceof ElementCreator) {
            ElementInstrAdjunct.processRight((ElementCreator) exp, getContextStack(), stateStack);
        } else {
            DocumentInstrAdjunct.processRight(getContextStack(), stateStack);
        }

        // The superclass close runs last, mirroring open, where the superclass open runs first.
        super.close();
    }

}
