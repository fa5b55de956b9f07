package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingElementNode;
import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.om.FleetingParentNode;
import com.welromex.validate.AbstractWatch;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

/**
 * The WatchManager sits in a push pipeline of parse events. It passes every event on unchanged,
 * and meanwhile builds a fleeting tree of the nodes that are open (each node knows only its name,
 * type, attributes and ancestors), and notifies each registered Watch of the nodes that match the
 * watch's selection.
 *
 * <p>A watch is active from the time it is added until the end of its anchor node, which is the
 * node being processed when it was added (the document node for a watch added before the input
 * starts). On each element or document node, the active watches whose selection matches the node
 * (beneath their anchor) get startSelectedParentNode(); if one returns a Receiver, all events of
 * that node, from its start event to its end event, are sent to the Receiver as well. Watches added
 * during that notification are tested against the same node. At the end of the node, the watches
 * that selected it get endSelectedParentNode(), and the watches anchored on it are closed, in the
 * reverse of the order in which these things happened at the start. Attribute, text, comment and
 * processing-instruction nodes are notified with notifySelectedLeafNode().</p>
 */
public class WatchManager extends ProxyReceiver {

    /**
     * The active watches, in the order in which they were added
     */
    protected List<Watch> watchList = new ArrayList<Watch>();

    /**
     * This map is keyed by identity, so two watches that compare equal still keep separate
     * anchors.
     */
    private Map<Watch, FleetingNode> anchors = new IdentityHashMap<Watch, FleetingNode>();
    private XPathContext context;
    private StartTagBuffer startTagBuffer;
    private FleetingDocumentNode documentNode;

    /**
     * One frame for each open parent node, the document node's frame at the bottom. A frame lists
     * what happened at the start of its node, in order: watches that selected the node, and
     * watches added (and so anchored) while the node was current.
     */
    private Stack<Frame> frames = new Stack<Frame>();

    /**
     * Receivers that asked for the events of a selected node, with the depth of that node
     */
    private List<ActiveReceiver> activeReceivers = new ArrayList<ActiveReceiver>();

    /**
     * The node being processed; watches added now are anchored on it
     */
    private FleetingNode currentNode;

    /**
     * Watches added during the notification of a leaf node; they are closed at once
     */
    private List<Watch> leafWatches = null;

    // the start tag being received, up to startContent()
    private NodeName pendingName;
    /**
     * The start tag is held here until startContent, because the element node and its notification
     * need all of its namespaces and attributes.
     */
    private SchemaType pendingType;
    private int pendingLocation;
    private int pendingProperties;
    private List<NamespaceBinding> pendingNamespaces = new ArrayList<NamespaceBinding>();
    private AttributeCollectionImpl pendingAttributes;

    private static class Frame {
        FleetingParentNode node;
        List<Object[]> entries = new ArrayList<Object[]>();

        Frame(FleetingParentNode node) {
            this.node = node;
        }
    }

    /**
     * These are entry tags in a Frame, compared with == in endParentNode; only these constants are
     * stored as tags.
     */
    private static final Integer SELECTED = 0;
    private static final Integer ADDED = 1;

    private static class ActiveReceiver {
        Receiver receiver;
        /**
         * This is frames.size() while the selected node's frame is on top; endParentNode drops the
         * receiver when the stack is at that size again.
         */
        int depth;

        ActiveReceiver(Receiver receiver, int depth) {
            this.receiver = receiver;
            this.depth = depth;
        }
    }

    public WatchManager(Receiver next) {
        super(next);
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    /**
     * Set the StartTagBuffer that precedes this WatchManager in the pipeline; it resolves namespace
     * prefixes in the current element's scope
     *
     * @param startTagBuffer the StartTagBuffer
     */
    public void setStartTagBuffer(StartTagBuffer startTagBuffer) {
        this.startTagBuffer = startTagBuffer;
    }

    /**
     * Set the watches that maintain the values of accumulators; they are held by the document node
     * so that accumulator functions can find them
     *
     * @param map the accumulator watches, indexed by accumulator
     */
    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> map) {
        // This creates the document node if needed, so the map can be set before any input
        // arrives.
        getDocumentNode().setAccumulatorWatchMap(map);
    }

    /**
     * Get the document node of the fleeting tree. It exists before the input starts, so that it can
     * serve as the anchor of watches added in advance.
     *
     * @return the document node
     */
    public FleetingDocumentNode getDocumentNode() {
        if (documentNode == null) {
            documentNode = new FleetingDocumentNode(
                    getConfiguration().getDocumentNumberAllocator().allocateDocumentNumber());
            documentNode.setConfiguration(getConfiguration());
            // The document frame is the bottom of the stack and is never popped by endParentNode.
            frames.push(new Frame(documentNode));
            currentNode = documentNode;
        }
        return documentNode;
    }

    /**
     * Register a watch. It is anchored on the node now being processed (or the document node
     * before the input starts), opened now, and closed at the end of that node.
     *
     * @param watch the watch to be added
     * @throws XPathException if opening the watch fails
     */
    public void addWatch(Watch watch) throws XPathException {
        // This ensures a frame and a current node exist before the first watch is anchored.
        getDocumentNode();
        if (watch.getPipelineConfiguration() == null) {
            watch.setPipelineConfiguration(getPipelineConfiguration());
        }
        if (watch instanceof AbstractWatch && startTagBuffer != null &&
                ((AbstractWatch) watch).getNamespaceResolver() == null) {
            // lexical QNames in the values found are resolved against the namespaces in scope
            ((AbstractWatch) watch).setNamespaceResolver(startTagBuffer);
        }
        watch.setAnchorNode(currentNode);
        anchors.put(watch, currentNode);
        watchList.add(watch);
        // A watch added during a leaf notification is not recorded in a frame; notifyLeafNode
        // closes it right after the leaf.
        if (leafWatches != null) {
            leafWatches.add(watch);
        } else {
            frames.peek().entries.add(new Object[]{ADDED, watch});
        }
        // The watch is opened after it is in watchList, so a notification loop already running
        // over the current node also tests it.
        watch.open();
    }

    /**
     * Add the watches that are to be anchored on an element as it starts. Called at the start of
     * every element, after the element has become the current node; this implementation adds none.
     *
     * @throws XPathException if adding a watch fails
     */
    protected void addPrearrangedWatches() throws XPathException {
    }

    public void startDocument(int properties) throws XPathException {
        super.startDocument(properties);
        FleetingDocumentNode doc = getDocumentNode();
        if (getSystemId() != null) {
            doc.setSystemId(getSystemId());
        }
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.startDocument(properties);
        }
        currentNode = doc;
        // The document start goes to receivers already active before the watches are tested, so
        // receivers added during notifyParentNode get startDocument only from there.
        notifyParentNode(doc, 0, properties);
    }

    public void endDocument() throws XPathException {
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.endDocument();
        }
        // Receivers get endDocument first, so a receiver requested for the document sees its own
        // end before endParentNode drops it.
        endParentNode(0);
        // Watches anchored on the document are closed and deliver their results before endDocument
        // goes downstream.
        super.endDocument();
    }

    /**
     * End of the input. If no endDocument() came (the input was an element, or nothing), the
     * watches anchored on the document node are ended here.
     */
    public void close() throws XPathException {
        // One frame means no element is open. A non-empty frame means document-anchored watches
        // that no endDocument has ended, for example when the input was a lone element.
        if (frames.size() == 1 && !frames.peek().entries.isEmpty()) {
            endParentNode(0);
        }
        super.close();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // Events go downstream at once; only the fleeting node waits for startContent.
        super.startElement(elemName, typeCode, locationId, properties);
        pendingName = elemName;
        pendingType = typeCode;
        pendingLocation = locationId;
        pendingProperties = properties;
        pendingNamespaces.clear();
        // A fresh collection is used for each element, so the one given to the previous element is
        // never cleared or refilled.
        pendingAttributes = new AttributeCollectionImpl(getConfiguration());
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        super.namespace(namespaceBinding, properties);
        pendingNamespaces.add(namespaceBinding);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        super.attribute(attName, typeCode, value, locationId, properties);
        pendingAttributes.addAttribute(attName, typeCode, value.toString(), locationId, properties);
    }

    /**
     * The start tag is complete: the element node is built, and the watches are notified of it and
     * then of its attributes
     */
    public void startContent() throws XPathException {
        super.startContent();
        getDocumentNode();
        FleetingParentNode parent = frames.peek().node;
        FleetingElementNode element = new FleetingElementNode();
        element.setParent(parent);
        element.setNodeKind(Type.ELEMENT);
        element.setNodeName(pendingName);
        element.setTypeAnnotation(pendingType == null ? Untyped.getInstance() : pendingType);
        element.setLocalNamespaces(pendingNamespaces.toArray(new NamespaceBinding[pendingNamespaces.size()]));
        element.setAttributes(pendingAttributes);
        // the position of the element among its siblings is known before any pattern is matched
        parent.incrementChildCount(Type.ELEMENT, pendingName);

        // Receivers already active get the start tag before the watches are tested; those added
        // during notifyParentNode get it there, so none receives it twice.
        for (ActiveReceiver a : activeReceivers) {
            sendStartTag(a.receiver);
        }

        // The frame is pushed and the current node set before watches are added or notified, so
        // those added now are anchored on this element and ended with it.
        frames.push(new Frame(element));
        currentNode = element;
        addPrearrangedWatches();
        notifyParentNode(element, pendingLocation, pendingProperties);

        // now the attributes, in order
        for (int i = 0; i < pendingAttributes.getLength(); i++) {
            FleetingNode att = new FleetingNode();
            att.setParent(element);
            att.setNodeKind(Type.ATTRIBUTE);
            att.setNodeName(pendingAttributes.getNodeName(i));
            att.setTypeAnnotation(pendingAttributes.getTypeAnnotation(i));
            att.setStringValue(pendingAttributes.getValue(i));
            notifyLeafNode(att, pendingAttributes.getLocationId(i));
        }
        currentNode = element;
    }

    public void endElement() throws XPathException {
        // Receivers get endElement before endParentNode removes those at this depth, so a receiver
        // for this element receives its own end tag.
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.endElement();
        }
        endParentNode(0);
        super.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Empty text is still passed on downstream and to the receivers.
        super.characters(chars, locationId, properties);
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.characters(chars, locationId, properties);
        }
        // Zero-length text makes no node, so it neither changes the child count nor notifies any
        // watch.
        if (chars.length() == 0) {
            return;
        }
        getDocumentNode();
        FleetingParentNode parent = frames.peek().node;
        FleetingNode text = new FleetingNode();
        text.setParent(parent);
        text.setNodeKind(Type.TEXT);
        text.setStringValue(chars.toString());
        text.setTypeAnnotation(BuiltInAtomicType.UNTYPED_ATOMIC);
        parent.incrementChildCount(Type.TEXT, null);
        notifyLeafNode(text, locationId);
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        super.comment(chars, locationId, properties);
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.comment(chars, locationId, properties);
        }
        getDocumentNode();
        FleetingParentNode parent = frames.peek().node;
        FleetingNode comment = new FleetingNode();
        comment.setParent(parent);
        comment.setNodeKind(Type.COMMENT);
        comment.setStringValue(chars.toString());
        comment.setTypeAnnotation(BuiltInAtomicType.STRING);
        parent.incrementChildCount(Type.COMMENT, null);
        notifyLeafNode(comment, locationId);
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties) throws XPathException {
        super.processingInstruction(target, data, locationId, properties);
        for (ActiveReceiver a : activeReceivers) {
            a.receiver.processingInstruction(target, data, locationId, properties);
        }
        getDocumentNode();
        FleetingParentNode parent = frames.peek().node;
        // The target becomes a no-namespace name, so processing instructions are counted among
        // siblings by target.
        NodeName name = new NoNamespaceName(target);
        FleetingNode pi = new FleetingNode();
        pi.setParent(parent);
        pi.setNodeKind(Type.PROCESSING_INSTRUCTION);
        pi.setNodeName(name);
        pi.setStringValue(data.toString());
        pi.setTypeAnnotation(BuiltInAtomicType.STRING);
        parent.incrementChildCount(Type.PROCESSING_INSTRUCTION, name);
        notifyLeafNode(pi, locationId);
    }

    /**
     * Notify the watches of the start of an element or document node, which has become the
     * current node and has its frame on top of the stack
     */
    private void notifyParentNode(FleetingParentNode node, int locationId, int properties) throws XPathException {
        Frame frame = frames.peek();
        // watches added during this loop are appended to the list, and so are tested too
        for (int i = 0; i < watchList.size(); i++) {
            Watch w = watchList.get(i);
            if (w.getSelection().matchesBeneathAnchor(node, anchors.get(w), context)) {
                frame.entries.add(new Object[]{SELECTED, w});
                Receiver r = w.startSelectedParentNode(node, locationId);
                if (r != null) {
                    // A receiver with no configuration gets the manager's configuration before its
                    // first event.
                    if (r.getPipelineConfiguration() == null) {
                        r.setPipelineConfiguration(getPipelineConfiguration());
                    }
                    // The open call comes before startDocument or the start tag.
                    if (r instanceof Builder) {
                        // a tree builder must be open before it receives events
                        r.open();
                    }
                    if (node instanceof FleetingDocumentNode) {
                        r.startDocument(properties);
                    } else {
                        sendStartTag(r);
                    }
                    // The recorded depth equals the stack size with this node's frame on top;
                    // endParentNode compares it with the same measure.
                    activeReceivers.add(new ActiveReceiver(r, frames.size()));
                }
            }
        }
    }

    /**
     * This replays the pending start tag, which holds the element whose startContent is running.
     * Namespaces are sent with properties 0.
     */
    private void sendStartTag(Receiver r) throws XPathException {
        r.startElement(pendingName, pendingType, pendingLocation, pendingProperties);
        for (NamespaceBinding ns : pendingNamespaces) {
            r.namespace(ns, 0);
        }
        for (int i = 0; i < pendingAttributes.getLength(); i++) {
            r.attribute(pendingAttributes.getNodeName(i), pendingAttributes.getTypeAnnotation(i),
                    pendingAttributes.getValue(i), pendingAttributes.getLocationId(i),
                    pendingAttributes.getProperties(i));
        }
        r.startContent();
    }

    /**
     * Notify the watches of a leaf node. Watches added meanwhile are anchored on the leaf, and so
     * are closed straight afterwards.
     */
    private void notifyLeafNode(FleetingNode node, int locationId) throws XPathException {
        FleetingNode previous = currentNode;
        // The current node becomes the leaf while its watches are notified, so watches added now
        // are anchored on the leaf.
        currentNode = node;
        List<Watch> added = new ArrayList<Watch>();
        leafWatches = added;
        try {
            for (int i = 0; i < watchList.size(); i++) {
                Watch w = watchList.get(i);
                if (w.getSelection().matchesBeneathAnchor(node, anchors.get(w), context)) {
                    w.notifySelectedLeafNode(node, locationId);
                }
            }
        } finally {
            // These are restored even if a watch throws, so later events are not anchored on a
            // stale leaf or diverted to a dead list.
            leafWatches = null;
            currentNode = previous;
        }
        // Watches added during the notification are closed in reverse order of addition.
        for (int i = added.size() - 1; i >= 0; i--) {
            removeWatch(added.get(i));
        }
    }

    /**
     * End the element or document node whose frame is on top of the stack
     */
    private void endParentNode(int locationId) throws XPathException {
        // This is measured before the pop, so it equals the depth recorded when this node's
        // receivers were added.
        int depth = frames.size();
        for (int i = activeReceivers.size() - 1; i >= 0; i--) {
            if (activeReceivers.get(i).depth == depth) {
                activeReceivers.remove(i);
            }
        }
        Frame frame = frames.peek();
        List<Object[]> entries = frame.entries;
        // Entries are undone in reverse. For example [ADDED a, SELECTED b, ADDED c] closes c, then
        // ends b's selection, then closes a.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Object[] entry = entries.get(i);
            Watch w = (Watch) entry[1];
            if (entry[0] == SELECTED) {
                w.endSelectedParentNode(locationId);
            } else {
                removeWatch(w);
            }
        }
        entries.clear();
        // The document frame stays, so the current node falls back to the document node after the
        // outermost element.
        if (frames.size() > 1) {
            frames.pop();
        }
        currentNode = frames.peek().node;
    }

    private void removeWatch(Watch w) throws XPathException {
        watchList.remove(w);
        anchors.remove(w);
        // The watch is unregistered before close, so it is not tested against any node notified
        // during its close.
        w.close();
    }
}
