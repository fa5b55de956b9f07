package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingElementNode;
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
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * A SimpleContentWatch works like the {@link StringValueWatch} except that here we
 * only deal with elements that are nodes whose content type is xs:anySimpleType.
 */
public class SimpleContentWatch extends ComposingWatch {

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

    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();
    List<Sequence> itemsReadyToBeOutput = new ArrayList<Sequence>(5);
    FastStringBuffer buffer = new FastStringBuffer(100);

    /**
     * Creates a SimpleContentWatch object.
     *
     * @param result       The result object the watch writes to.
     * @param contextStack the XPathContext stack where this object stores its item
     */
    public SimpleContentWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    /**
     * @inheritDoc
     * Notify the watch that it is about to enter a selected node whose type is xs:anySimpleType.
     */
    public Receiver startSelectedParentNode(FleetingNode node, int locationId)
            throws XPathException {
        FastStringBuffer nodeValueBuffer = new FastStringBuffer(100);
        // The slot index is the current list size, so a node started with three entries already
        // queued owns index 3.
        PendingItem item = new PendingItem(itemsReadyToBeOutput.size(), node,
                nodeValueBuffer);
        nodesUnderConstructionStack.push(item);
        // Reserves this node's slot in the output list before any nested node or leaf can add
        // entries after it, so document order is kept even though the node's value is only known
        // at its end.
        itemsReadyToBeOutput.add(StringValue.EMPTY_STRING);
        return new StringValueAccumulator(nodeValueBuffer);
    }

    /**
     * @inheritDoc
     * Notify the watch that we have finished with a element or document that is among the xpath fleeting nodes
     */
    public void endSelectedParentNode(int locationId) throws XPathException {
        // Nodes end in the reverse of the order they started, so the top of the stack is always
        // the node that is ending now.
        PendingItem pendingItem = nodesUnderConstructionStack.pop();
        int seq = pendingItem.sequence;
        if (pendingItem.node instanceof FleetingElementNode) {
            FleetingElementNode element = (FleetingElementNode) pendingItem.node;
            element.setStringValue(pendingItem.buffer);
            Sequence typedValue = element.atomize();
            itemsReadyToBeOutput.set(seq, typedValue);
        } else {
            // Any node that is not an element is taken to be a document node; another kind
            // reaching here would fail the cast.
            FleetingDocumentNode document = (FleetingDocumentNode) pendingItem.node;
            document.setStringValue(pendingItem.buffer);
            Sequence typedValue = document.atomize();
            itemsReadyToBeOutput.set(seq, typedValue);
        }
        // Output is held back until the outermost selected node ends, because until then an
        // earlier slot may still hold its empty placeholder.
        if (nodesUnderConstructionStack.isEmpty()) {
            // Loose text gathered before this nesting began comes ahead of everything in the list,
            // so it is written first.
            flushTextNodes();
            for (Sequence val : itemsReadyToBeOutput) {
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
            itemsReadyToBeOutput.clear();
        }
    }

    private void flushTextNodes() throws XPathException {
        if (buffer.length() != 0) {
            this.getResult().append(new StringValue(buffer.toString()));
            buffer.setLength(0);//clear string buffer
        }
    }

    /**
     * Handles a selected leaf node: text is collected into a buffer, other nodes are atomized.
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId)
            throws XPathException {

        if (node.getNodeKind() == Type.TEXT) {
            // Empty text nodes are dropped so they do not produce an empty string item or split
            // adjacent text.
            if (node.getStringValueCS().length() == 0) {
                return;
            }
            if (nodesUnderConstructionStack.isEmpty()) {
                // Adjacent text outside any selected node is merged into one buffer and only
                // written when a non-text item or the close arrives.
                buffer.append(node.getStringValueCS());
            } else {
                PendingItem pendingItem = nodesUnderConstructionStack.peek();
                pendingItem.buffer.append(node.getStringValueCS());
            }
        } else {
            if (nodesUnderConstructionStack.isEmpty()) {
                // Buffered loose text precedes this node in document order, so it must be written
                // before the node's atomized values.
                flushTextNodes();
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
                PendingItem pendingItem = nodesUnderConstructionStack.peek();
                // Text collected so far for the enclosing node is split off as its own item, so it
                // stays ahead of this leaf's value in the list.
                if (pendingItem.buffer.length() != 0) {
                    // Flush the pending item's text to outputready list
                    itemsReadyToBeOutput.add(new StringValue(pendingItem.buffer.toString()));
                    pendingItem.buffer.setLength(0);
                }
                itemsReadyToBeOutput.add(node.atomize());
            }
        }
    }

    /**
     * @inheritDoc
     * Flush any buffered text and close the result.
     */
    @Override
    public final void close() throws XPathException {
        // Text collected after the last non-text item would otherwise be lost, since nothing else
        // writes the loose buffer.
        flushTextNodes();
        getResult().close();
    }
}
