package com.welromex.pull;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParentNodeConstructor;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;

/**
 * A node (element or document) created by a node constructor in lazy construction mode. The
 * instruction and a copy of its dynamic context are kept, and the real node is built only when
 * something asks for its content; its kind and (for an element) its name are known without
 * building it. Once built, every request is passed to the built node.
 */

public abstract class UnconstructedParent implements NodeInfo {

    protected ParentNodeConstructor instruction;
    protected XPathContextMajor savedXPathContext;
    /**
     * Null until the node is built. Once set, it is never replaced, and every delegating method
     * works on it.
     */
    protected NodeInfo node = null;
    private String systemId;

    /**
     * Keep the instruction and a snapshot of the context: the local variables, and the context
     * item (position and last are not kept, as in a Closure).
     * @param instruction the node constructor
     * @param context the dynamic context at the time of evaluation
     */

    protected UnconstructedParent(ParentNodeConstructor instruction, XPathContext context) {
        this.instruction = instruction;
        // A new context of its own, so setting the stack frame and current iterator below leaves
        // the caller's context untouched.
        savedXPathContext = context.newContext();
        StackFrame frame = context.getStackFrame();
        // The values are copied into a new array so later changes to the caller's frame slots do
        // not reach the deferred evaluation.
        Sequence[] local = frame.getStackFrameValues();
        if (local != null) {
            // Sized by the stack frame map when there is one. If the map counts 5 variables and
            // the array holds 3, slots 3 and 4 stay null; if it counts fewer, only the first n
            // values are kept.
            int n = frame.getStackFrameMap() == null ? local.length :
                    frame.getStackFrameMap().getNumberOfVariables();
            Sequence[] saved = new Sequence[n];
            System.arraycopy(local, 0, saved, 0, Math.min(n, local.length));
            savedXPathContext.setStackFrame(frame.getStackFrameMap(), saved);
        }
        SequenceIterator currentIterator = context.getCurrentIterator();
        if (currentIterator != null) {
            // Only the current item is kept, in a singleton iterator already moved onto it, so the
            // current item is the same as at creation. Position and last are not those of the
            // original iterator.
            UnfailingIterator single = SingletonIterator.makeIterator(currentIterator.current());
            single.next();
            savedXPathContext.setCurrentIterator(single);
        }
        // No receiver is kept; construct() sets the builder as the output destination.
        savedXPathContext.setReceiver(null);
        // The system id starts as the instruction's base URI and can be changed with setSystemId
        // without building the node.
        systemId = instruction.getBaseURI();
    }

    /**
     * Get the built node, building it first if need be. A dynamic error in building is reported
     * as an unchecked exception by the NodeInfo methods that cannot throw XPathException.
     * @return the built node
     */

    public NodeInfo tryToConstruct() {
        // Built at most once if building succeeds. After a failure node stays null, so the next
        // call tries again.
        if (node == null) {
            try {
                node = construct();
            } catch (XPathException e) {
                // NodeInfo methods cannot throw the checked XPathException, so it is wrapped.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return node;
    }

    /**
     * Build the node: the instruction's events are sent, in a new context derived from the saved
     * one, to a builder for the controller's tree model.
     * @return the root of the new tree
     * @throws XPathException if evaluation fails
     */

    protected NodeInfo construct() throws XPathException {
        // A fresh minor context of the saved one, so each attempt starts from the saved state.
        XPathContext c2 = savedXPathContext.newMinorContext();
        Controller controller = c2.getController();
        Builder builder = controller.makeBuilder();
        builder.setBaseURI(instruction.getBaseURI());
        builder.setTiming(false);
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(instruction.getHostLanguage());
        builder.setPipelineConfiguration(pipe);
        // The builder, behind any validation the instruction asks for, becomes the receiver the
        // instruction's events go to.
        c2.changeOutputDestination(builder, instruction.getValidationOptions());
        SequenceReceiver out = c2.getReceiver();
        // open and close bracket the events, as the Receiver protocol requires.
        out.open();
        sendEvents(c2, out);
        out.close();
        // This is the document node or the element itself, depending on what sendEvents wrote.
        return builder.getCurrentRoot();
    }

    /**
     * Send the events that make up the node to the receiver of the given context
     * @param context the context to evaluate the instruction in
     * @param out the receiver, the current receiver of the context
     * @throws XPathException if evaluation fails
     */

    protected abstract void sendEvents(XPathContext context, SequenceReceiver out) throws XPathException;

    public Configuration getConfiguration() {
        return savedXPathContext.getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getBaseURI() {
        // Read from the built node, not from systemId, so asking for the base URI forces building.
        return tryToConstruct().getBaseURI();
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        if (this == other) {
            return true;
        }
        // Another unconstructed node is replaced by its built node, so both sides are real nodes;
        // comparing builds both.
        if (other instanceof UnconstructedParent) {
            other = ((UnconstructedParent) other).tryToConstruct();
        }
        return tryToConstruct().isSameNodeInfo(other);
    }

    public boolean equals(Object other) {
        // equals and hashCode both go through the built node, so they agree, but both force
        // building.
        return other instanceof NodeInfo && isSameNodeInfo((NodeInfo) other);
    }

    public int hashCode() {
        return tryToConstruct().hashCode();
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public int compareOrder(NodeInfo other) {
        if (other instanceof UnconstructedParent) {
            other = ((UnconstructedParent) other).tryToConstruct();
        }
        return tryToConstruct().compareOrder(other);
    }

    public int comparePosition(NodeInfo other) {
        if (other instanceof UnconstructedParent) {
            other = ((UnconstructedParent) other).tryToConstruct();
        }
        return tryToConstruct().comparePosition(other);
    }

    public String getStringValue() {
        return tryToConstruct().getStringValue();
    }

    public CharSequence getStringValueCS() {
        return tryToConstruct().getStringValueCS();
    }

    public int getTypeAnnotation() {
        return tryToConstruct().getTypeAnnotation();
    }

    public SchemaType getSchemaType() {
        return tryToConstruct().getSchemaType();
    }

    public AtomicSequence atomize() throws XPathException {
        return tryToConstruct().atomize();
    }

    public NodeInfo getParent() {
        // A constructed node is the root of its own tree, so it has no parent and need not be
        // built.
        return null;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return tryToConstruct().iterateAxis(axisNumber);
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        return tryToConstruct().iterateAxis(axisNumber, nodeTest);
    }

    public String getAttributeValue(String uri, String local) {
        return tryToConstruct().getAttributeValue(uri, local);
    }

    public NodeInfo getRoot() {
        return tryToConstruct().getRoot();
    }

    public DocumentInfo getDocumentRoot() {
        return tryToConstruct().getDocumentRoot();
    }

    public boolean hasChildNodes() {
        return tryToConstruct().hasChildNodes();
    }

    public void generateId(FastStringBuffer buffer) {
        tryToConstruct().generateId(buffer);
    }

    public long getDocumentNumber() {
        return tryToConstruct().getDocumentNumber();
    }

    public void copy(Receiver out, int copyOptions, int locationId) throws XPathException {
        // This method may throw XPathException, so construct() is called directly, without the
        // unchecked wrapping of tryToConstruct().
        if (node == null) {
            node = construct();
        }
        node.copy(out, copyOptions, locationId);
    }

    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        return tryToConstruct().getDeclaredNamespaces(buffer);
    }

    public boolean isId() {
        // isId, isIdref and isNilled answer false without building the node.
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public boolean isNilled() {
        return false;
    }

    public Item head() {
        // A node is a sequence of one item: itself.
        return this;
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }
}
