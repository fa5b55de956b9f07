package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * A StringValueWatch turns plain elements, document nodes, and simple nodes into xs:string values. This is equivalent to the
 * fn:string() function.
 */
public class StringValueWatch extends ComposingWatch {

    private static class PendingItem {
        public int sequence;
        public FastStringBuffer buffer;

        public PendingItem(int sequence, FastStringBuffer buffer) {
            this.sequence = sequence;
            this.buffer = buffer;
        }
    }

    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();
    List<String> nodesReadyToBeOutput = new ArrayList<String>(5);

    /**
     * Creates a StringValueWatch object.
     *
     * @param result       The result object the watch writes to.
     * @param contextStack the XPathContext stack where this object stores its item
     */
    public StringValueWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    /**
     * @inheritDoc Notify the watch that it is about to enter a selected node. Get ready
     * to start collecting string values within the subsequent events.
     */
    public Receiver startSelectedParentNode(FleetingNode node, int locationId)
            throws XPathException {
        FastStringBuffer nodeValueBuffer = new FastStringBuffer(100);
        PendingItem item = new PendingItem(nodesReadyToBeOutput.size(),
                nodeValueBuffer);
        nodesUnderConstructionStack.push(item);
        // Placeholder that keeps this node's position in the output list; nested leaves and nodes
        // that come later are appended after it.
        nodesReadyToBeOutput.add("");
        return new StringValueAccumulator(nodeValueBuffer);
    }

    /**
     * @inheritDoc Notify the watch that we have finished with a element or document that is among the xpath fleeting nodes
     */
    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = nodesUnderConstructionStack.pop();
        int seq = item.sequence;
        // The placeholder is replaced with the text gathered by the accumulator over the node's
        // whole content.
        nodesReadyToBeOutput.set(seq, item.buffer.toString());
        // When the outermost selected node ends, write the collected results.
        if (nodesUnderConstructionStack.isEmpty()) {
            // Runs only once every open selected node has ended, so no placeholder is left in the
            // list.
            for (String s : nodesReadyToBeOutput) {
                this.getResult().append(new StringValue(s));
            }
            nodesReadyToBeOutput.clear();
        }
    }

    /**
     * @inheritDoc Notify the watch that a selected leaf node has been reached. The node is represented by a {@code FleetingNode}
     * object.
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId)
            throws XPathException {

        String s = node.getStringValue();
        if (nodesUnderConstructionStack.isEmpty()) {
            this.getResult().append(new StringValue(s));
        } else {
            // Inside an open selected node the leaf's string waits in the list, behind the
            // placeholder of the enclosing node, so output stays in document order.
            nodesReadyToBeOutput.add(s);
        }

    }

}
