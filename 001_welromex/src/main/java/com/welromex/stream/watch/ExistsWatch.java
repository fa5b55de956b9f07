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
 * An ExistsWatch implements exists() over streamed nodes: its result, delivered when it is closed,
 * is true if any node was selected
 */
public class ExistsWatch extends ComposingWatch {

    private boolean whenFound;
    private boolean found = false;

    public ExistsWatch(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        this(result, contextStack, true);
    }

    /**
     * Create a watch whose result is whenFound if a node was selected, its negation otherwise
     */
    protected ExistsWatch(Feed result, Stack<XPathContext> contextStack, boolean whenFound) {
        super(result, contextStack);
        this.whenFound = whenFound;
    }

    public void open() throws XPathException {
        // The flag is reset on open, so each activation starts unanswered.
        found = false;
        super.open();
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) {
        // Only the presence of a node matters, so none of its events are requested.
        found = true;
        return null;
    }

    public void notifySelectedLeafNode(FleetingNode node, int locationId) {
        found = true;
    }

    public void endSelectedParentNode(int locationId) {
    }

    public void close() throws XPathException {
        // With whenFound true this delivers found (exists); with whenFound false it delivers
        // !found (empty).
        getResult().append(BooleanValue.get(found == whenFound));
        super.close();
    }
}
