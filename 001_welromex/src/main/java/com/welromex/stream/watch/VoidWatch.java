/*
 * A watch that selects nothing and emits nothing: the constructor gives it a pattern over the
 * error type, and its callbacks do no work.
 */
package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;

/**
 * A watch whose selection matches nothing and which produces no output.
 */
public class VoidWatch extends ComposingWatch {

    public VoidWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
        // The error type has no instances, so this pattern matches no node.
        setSelection(new ItemTypePattern(ErrorType.getInstance()));
    }

    @Override
    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
       // Unlike the other watches, no StringValueAccumulator is returned here.
       return null;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {

    }

    @Override
    public void endSelectedParentNode(int locationId) throws XPathException {

    }
}
