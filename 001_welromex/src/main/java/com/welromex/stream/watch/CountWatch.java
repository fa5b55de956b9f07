package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * A CountWatch implements count() over streamed nodes: it counts the selected nodes and delivers
 * the count to its Feed when it is closed, at the end of its anchor node
 */
public class CountWatch extends ComposingWatch {

    private long count = 0;

    public CountWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    public void open() throws XPathException {
        // The count is reset on every open, so a watch that is opened again starts from zero.
        count = 0;
        super.open();
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) {
        // A null return means the node's own events are not wanted; counting only needs the start.
        count++;
        return null;
    }

    public void notifySelectedLeafNode(FleetingNode node, int locationId) {
        count++;
    }

    public void endSelectedParentNode(int locationId) {
    }

    public void close() throws XPathException {
        // The count is appended before the result Feed is closed, so exactly one item reaches it,
        // and it is 0 when nothing was selected.
        getResult().append(Int64Value.makeIntegerValue(count));
        super.close();
    }
}
