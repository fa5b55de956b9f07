package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * A TypedValueWatch turns plain elements, document nodes, and simple nodes into atomic values. This is equivalent to the
 * fn:data() function.
 */
public class TypedValueWatch extends ComposingWatch {

    private static class PendingItem {
        public int sequence;
        public FleetingNode node;
        public FastStringBuffer buffer;

        public PendingItem(int sequence, FleetingNode element, FastStringBuffer buffer) {
            this.sequence = sequence;
            this.node = element;
            this.buffer = buffer;
        }
    }

    Stack<PendingItem> valuesUnderConstructionStack = new Stack<PendingItem>();
    List<Sequence> valuesReadyToBeOutput = new ArrayList<Sequence>(5);

    /**
     * Creates a TypedValueWatch object.
     *
     * @param result       The result object the watch writes to.
     * @param contextStack the XPathContext stack where this object stores its item
     */
    public TypedValueWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    /**
     * @inheritDoc Notify the watch that it is about to enter a selected node.
     */
    public Receiver startSelectedParentNode(FleetingNode node, int locationId)
            throws XPathException {
        FastStringBuffer nodeValueBuffer = new FastStringBuffer(100);
        PendingItem item = new PendingItem(valuesReadyToBeOutput.size(), node, nodeValueBuffer);
        valuesUnderConstructionStack.push(item);
        // Placeholder for this node's typed value; it is replaced when the node ends, and
        // everything queued meanwhile keeps its later position.
        valuesReadyToBeOutput.add(StringValue.EMPTY_STRING);
        return new StringValueAccumulator(nodeValueBuffer);
    }

    /**
     * @inheritDoc Notify the watch that we have finished with a element or document that is among the xpath fleeting nodes
     */
    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = valuesUnderConstructionStack.pop();
        int seq = item.sequence;
        FleetingNode node = item.node;
        // The node's string value is only known once all its content has streamed past, so it is
        // set from the buffer just before atomizing.
        node.setStringValue(item.buffer);
        Sequence typedValue = node.atomize();
        // Replaces the placeholder at the slot index taken at start; for example a node started
        // with two entries queued writes to index 2.
        valuesReadyToBeOutput.set(seq, typedValue);
        // When the outermost selected node ends, write the collected results.
        if (valuesUnderConstructionStack.isEmpty()) {
            // Each queued entry may atomize to zero or more atomic values; all are written in list
            // order once the outermost node has ended.
            for (Sequence val : valuesReadyToBeOutput) {
                SequenceIterator iter = val.iterate();
                // iter.next() returns AtomicValues
                while (true) {
                    AtomicValue av = (AtomicValue) iter.next();
                    if (av == null) {
                        break;
                    }
                    getResult().append(av);
                }
            }
            valuesReadyToBeOutput.clear();
        }
    }

    /**
     * Atomizes a selected leaf node, writing its values directly or queuing them behind pending nodes.
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId)
            throws XPathException {
        if (valuesUnderConstructionStack.isEmpty()) {
                SequenceIterator iter = node.atomize().iterate();
                // iter.next() returns AtomicValues
                while (true) {
                    AtomicValue item = (AtomicValue) iter.next();
                    if (item == null) {
                        break;
                    }
                    getResult().append(item);
                }
        } else {
            // A leaf met inside an open selected node is queued after that node's placeholder
            // rather than written, so it cannot get ahead of the enclosing node's value.
            valuesReadyToBeOutput.add(node.atomize());
        }

    }

}
