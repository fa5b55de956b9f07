/*
 * Streams xsl:iterate. open runs the instruction's initial expression in the outer context, then
 * pushes a local context with a ManualIterator. Each selected element gets an Activation and a
 * body watch registered with the WatchManager. Nested activations buffer their output, which is
 * appended to the result in start order when the outermost activation ends. After each activation
 * ends, the nearest major context's tail-call function is checked. If that function is the break
 * function, later selections are ignored. close runs the on-completion expression only if no break
 * was seen, then pops the local context.
 */
package com.welromex.stream.watch;

import com.welromex.stream.Inversion;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingNode;
import com.welromex.xslt3.instruct.BreakInstr;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class IterateWatch extends EventPushingWatch {

    private XPathContext localContext;
    private WatchManager watchManager;
    private Stack<Activation> activationStack = new Stack<Activation>();
    /**
     * Set once an activation ends with a break and never reset for this watch.
     */
    boolean broken = false;
    /**
     * Counts starts ignored after the break so their end events are skipped. Activations already
     * open when the break happened still end normally, because their ends arrive with a depth of
     * 0.
     */
    private int ignoredDepth = 0;
    /**
     * Slot per nested activation, filled with the captured sequence when it ends; the empty string
     * marks a slot whose activation is still open.
     */
    private List<Sequence> valuesAwaitingOutput = new ArrayList<Sequence>(5);
    private Inversion body;

    public IterateWatch(Expression expression,	SequenceReceiver result, Stack<XPathContext> contextStack) {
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
        XPathContext outerContext = getContext();
        ((IterateInstr) getExpression()).getInitialExpression().process(outerContext);
        localContext = outerContext.newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        // Once broken, every later selected node is ignored; the end events for activations
        // still open are still processed.
        if (broken) {
            ignoredDepth++;
            return null;
        }
        ManualIterator iter = (ManualIterator)localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        XPathContext context;
        if (activationStack.isEmpty()) {
            // if activationStack is empty this is the outermost activation, so
            // stream the result sequences straight out
            context = localContext;
        } else {
            // otherwise we need tumbling window semantics, so we must buffer the results
            context = localContext.newMinorContext();
            SequenceReceiver out = new SequenceOutputter(getPipelineConfiguration());
            context.setReceiver(out);
            valuesAwaitingOutput.add(StringValue.EMPTY_STRING);
        }
        // Slot index for nested activations; for the outermost one the list is empty and this is
        // -1, never read.
        Activation activation = new Activation(valuesAwaitingOutput.size()-1);
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(context);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;
        activationStack.push(activation);
        // Unlike ForEachWatch, the body watch is always given a null feed.
        Watch watch = body.getWatch(watchManager, null, activation.contextStack);
        watchManager.addWatch(watch);
        return null;
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        if (broken) {
            return;
        }
        ManualIterator iter = (ManualIterator)localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Activation activation = activationStack.peek();
        // Leaf (non-element) selections are rejected unless a break has already occurred.
        throw new UnsupportedOperationException("Saxon does not yet support a streaming xsl:iterate over non-element nodes");
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        if (broken && ignoredDepth > 0) {
            ignoredDepth--;
            return;
        }
        Activation activation = activationStack.pop();
        XPathContext context = activation.contextStack.pop();
        if (activationStack.isEmpty()) {
            // The outermost end appends the buffered values in the order their activations
            // started, then empties the list for the next outermost activation.
            for (Sequence value: valuesAwaitingOutput) {
                SequenceIterator iter = value.iterate();
                while (true) {
                    Item item = iter.next();
                    if (item == null) {
                        break;
                    }
                    getResult().append(item);
                }
            }

            valuesAwaitingOutput.clear();

        } else {
            SequenceOutputter temp = (SequenceOutputter) context.getReceiver();
            int seq = activation.sequence;
            Sequence root = SequenceExtent.makeSequenceExtent(temp.getList());
            temp.close();
            valuesAwaitingOutput.set(seq, root);
        }

        // Find the nearest major context to see whether xsl:break was called
        while (!(context instanceof XPathContextMajor)) {
            context = context.getCaller();
        }
        UserFunction fn = ((XPathContextMajor)context).getTailCallFunction();
        if (fn != null && fn.getFunctionName().equals(BreakInstr.SAXON_BREAK)) {
            broken = true;
        }
    }

    @Override
    public void close() throws XPathException {
        if (!broken) {
            ((IterateInstr) getExpression()).getOnCompletionExpression().process(getContextStack().peek());
        }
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
