/*
 * Streams a for-each over selected nodes by giving each node an Activation and a watch built from
 * the body. For a parent node the body watch is registered with the WatchManager. For a leaf node
 * the body watch is opened, fed and closed straight away. The outermost activation writes directly
 * to the result. Nested activations, meaning a node selected while another is still open, capture
 * their output in a SequenceOutputter. Those captured sequences are appended to the result in
 * start order when the outermost activation ends. open pushes the local context onto the shared
 * context stack and close pops it, so the two must be paired.
 */
package com.welromex.stream.watch;

import com.welromex.stream.Inversion;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.NoOpenOrCloseFeed;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class ForEachWatch extends EventPushingWatch {

    /**
     * Created in open; its ManualIterator is advanced once per selected node, so position() counts
     * selections.
     */
    private XPathContext localContext;
    private WatchManager watchManager;
    /**
     * One entry per selected node whose end event has not yet arrived; more than one entry means
     * nested selections.
     */
    private Stack<Activation> activationStack = new Stack<Activation>();
    /**
     * One slot per nested activation, indexed by Activation.sequence. Example: A starts (no slot),
     * B nested in A takes slot 0, C nested in B takes slot 1. C ends and fills slot 1, B fills
     * slot 0, then A's end appends slot 0 and then slot 1.
     */
    private List<Sequence> valuesAwaitingOutput = new ArrayList<Sequence>(5);
    private Inversion body;

    public ForEachWatch(Expression expression,	SequenceReceiver result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setBody(Inversion body) {
        this.body = body;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    @Override
    public void open() throws XPathException {
        super.open();
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        // Pushed so that watches created for the body evaluate against this context; close pops
        // it.
        getContextStack().push(localContext);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        Activation activation = startSelectedNode(node);
        Feed thisFeed = null;
        if(getParentExpressionFeed() != null) {
            Feed parentFeed = getParentExpressionFeed();
            thisFeed = new NoOpenOrCloseFeed(getExpression(),parentFeed, activation.contextStack);
        }
        // The body watch is registered with the manager rather than driven here, and null is
        // returned so no receiver takes the node's subtree.
        Watch watch = body.getWatch(watchManager, thisFeed, activation.contextStack);
        watchManager.addWatch(watch);
        return null;
    }

    private Activation startSelectedNode(FleetingNode node){
        ManualIterator iter = (ManualIterator)localContext.getCurrentIterator();
        iter.setContextItem(node);
        // Position rises by one per node, so the third selected node sees position 3.
        iter.incrementPosition();
        XPathContext context;
        if (activationStack.isEmpty()) {
            // if activationStack is empty this is the outermost for-each, so
            // stream the result sequences straight out
            context = localContext;
        } else {
            // otherwise we need tumbling window semantics, so we must buffer the results
            context = localContext.newMinorContext();
            SequenceReceiver out = new SequenceOutputter(getPipelineConfiguration());
            context.setReceiver(out);
            // The empty-string placeholder reserves a slot fixed in start order, because nested
            // activations can end before earlier ones do.
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }
        // For the outermost activation the list is empty and this index is -1, which is never
        // used.
        Activation activation = new Activation(valuesAwaitingOutput.size()-1);
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(context);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;
        activationStack.push(activation);
        return activation;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        startSelectedNode(node);
        Feed thisFeed = null;
        if(getParentExpressionFeed() != null) {
            Feed parentFeed = getParentExpressionFeed();
            thisFeed = new NoOpenOrCloseFeed(getExpression(), parentFeed, activationStack.peek().contextStack);
        }
        Watch watch = body.getWatch(watchManager, thisFeed, activationStack.peek().contextStack);
        watch.open();
        watch.notifySelectedLeafNode(node, locationId);
        watch.close();
        // A leaf gets no end event of its own, so the activation pushed by startSelectedNode is
        // popped here.
        endSelectedParentNode(locationId);
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        Activation activation = activationStack.pop();
        XPathContext context = activation.contextStack.pop();
        // Only the outermost end flushes, and clearing the list means the next outermost
        // activation starts again at slot 0.
        if(activationStack.isEmpty()){
            for(Sequence value: valuesAwaitingOutput){
                SequenceIterator iter = value.iterate();
                while(true){
                    Item item = iter.next();
                    if(item==null) break;
                    getResult().append(item);
                }
            }
            valuesAwaitingOutput.clear();

        }else{
        // Nested contexts always received a SequenceOutputter in startSelectedNode, so this cast
        // holds on this branch.
        SequenceOutputter temp = (SequenceOutputter)context.getReceiver();
        int seq = activation.sequence;
        Sequence root = SequenceExtent.makeSequenceExtent(temp.getList());
        temp.close();
        valuesAwaitingOutput.set(seq, root);
        }
    }

    @Override
    public void close() throws XPathException {
        getContextStack().pop();
        super.close();
    }

    private static class Activation {
        public int sequence;
        public boolean isDocumentNode;
        public Stack<XPathContext> contextStack;
        public Stack<Object> stateStack;

        public Activation(int sequence) {
            this.sequence = sequence;
        }
    }




}
