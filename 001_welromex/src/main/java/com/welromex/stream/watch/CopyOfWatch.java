package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * A CopyOfWatch is a Watch used for capturing and concatenating the events representing
 * a tree structure encountered in an input stream, the result being in the form of a Feed
 * of document nodes.
 */
public class CopyOfWatch extends ComposingWatch {

    /**
     * One entry per open selected node; its sequence field indexes the slot reserved for its tree
     * in nodesReadyToBeOutput.
     */
    Stack<PendingItem> nodesUnderConstructionStack = new Stack<PendingItem>();
    List<NodeInfo> nodesReadyToBeOutput = new ArrayList<NodeInfo>(5);

    /**
     * Counts how many trees have reused previousBuilder since it was created, so the reuse below
     * is capped.
     */
    int forestSize = 0;
    TinyBuilder previousBuilder;

    public CopyOfWatch(Feed result, Stack<XPathContext> contextStack) {
        super(result, contextStack);
    }

    /**
     * Receive notification that a selected node has been encountered. At this point we create a new
     * TinyBuilder, and send this events represented by the node (and its descendants) to the
     * TinyBuilder.
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        final TinyBuilder builder;
        // A builder is reused only when no earlier tree is waiting to be output, and for at most
        // 50 trees before a fresh one is started.
        if (nodesReadyToBeOutput.isEmpty()) {
            // Can reuse the previous TinyTree builder, as its output
            // nodes have already been consumed.

            if (forestSize < 50 && previousBuilder != null) {
                // caching: reuse the previous TinyTree, unless the forest is getting large
                builder = previousBuilder;
                forestSize++;
            } else {
                forestSize = 0;
                builder = new TinyBuilder(getPipelineConfiguration());
                previousBuilder = builder;
            }
        } else {
            // There are pending nodes from a previous tree; reusing that tree here could
            // cause its root node to be renumbered, compromising node identity, so a new
            // builder is used instead.
            builder = new TinyBuilder(getPipelineConfiguration());
        }
        PendingItem item = new PendingItem(nodesReadyToBeOutput.size(), builder);
        // A placeholder reserves this node's output position; at the end tag it is replaced by the
        // finished root, so nested and sibling results keep document order.
        nodesReadyToBeOutput.add(new Orphan(getPipelineConfiguration().getConfiguration()));
        nodesUnderConstructionStack.push(item);
        return builder;
    }

    /**
     * Receive notification of a leaf node that matches the selection; attribute nodes are copied,
     * other leaf nodes are ignored
     * @param node the leaf node
     */

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        final NodeInfo copy;
        int nodeKind = node.getNodeKind();
        if (nodeKind == Type.ATTRIBUTE) {
            Configuration config = getPipelineConfiguration().getConfiguration();
            Orphan orphan = new Orphan(config);
            orphan.setNodeKind((short) node.getNodeKind());
            orphan.setNodeName(new CodedName(node.getNameCode(), config.getNamePool()));
            orphan.setStringValue(node.getStringValue());
            orphan.setTypeAnnotation(node.getSchemaType());
            copy = orphan;
            // An attribute outside any open tree goes out at once; inside one, it is queued after
            // the trees already pending.
            if (nodesUnderConstructionStack.isEmpty()) {
                getResult().append(copy);
            } else {
                nodesReadyToBeOutput.add(copy);
            }
        }
    }

    /**
     * Receive notification that an end tag has occured, that matches the selection
     */

    public void endSelectedParentNode(int locationId) throws XPathException {
        PendingItem item = nodesUnderConstructionStack.pop();
        TinyBuilder builder = item.builder;
        int seq = item.sequence;
        NodeInfo root = builder.getCurrentRoot();
        // The root is read before reset() is called, so a builder that is reused later does not
        // lose this tree.
        builder.reset();
        nodesReadyToBeOutput.set(seq, root);
        // Only when the outermost tree is complete are all queued nodes sent out, and the queue is
        // cleared.
        if (nodesUnderConstructionStack.isEmpty()) {
            for(NodeInfo node : nodesReadyToBeOutput) {
                getResult().append(node);
            }
            nodesReadyToBeOutput.clear();
        }
    }

    private static class PendingItem {
        public int sequence;
        public TinyBuilder builder;

        public PendingItem(int sequence, TinyBuilder builder) {
            this.sequence = sequence;
            this.builder = builder;
        }
    }

}
