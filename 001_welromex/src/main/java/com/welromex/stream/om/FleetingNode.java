package com.welromex.stream.om;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyAxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * A node in a fleeting tree used during streaming, retaining only minimal information
 * about the node
 */

public class FleetingNode implements NodeInfo {

    /*@Nullable*/ private FleetingNode parent;
    protected FleetingDocumentNode root;
    private int nodeKind;
    private NodeName nodeName;
    private SchemaType typeAnnotation;
    private CharSequence stringValue;
    private int nodeNumber;

    public Item head() {
        return this;
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }

    /**
     * The parent must already have its root set, because the root is copied from it and then used
     * to hand out this node's number.
     */
    public void setParent(FleetingNode parent) {
        this.parent = parent;
        root = parent.root;
        // Each call uses up a new number, so calling setParent() twice on the same node gives it a
        // different generated id.
        nodeNumber = root.allocateNodeNumber();
    }

    public void setNodeName(NodeName name) {
        this.nodeName = name;
    }

    public void setNodeKind(int nodeKind) {
        this.nodeKind = nodeKind;
    }

    public void setStringValue(CharSequence stringValue) {
        this.stringValue = stringValue;
    }

    public void setTypeAnnotation(SchemaType typeAnnotation) {
        this.typeAnnotation = typeAnnotation;
    }

    public int getNodeKind() {
        return nodeKind;
    }

    /**
     * Determine whether this is the same node as another node. Not supported for streamed nodes.
     *
     * @param other the node to be compared with this node
     * @throws UnsupportedOperationException always
     */
    public boolean isSameNodeInfo(/*@NotNull*/ NodeInfo other) {
        throw new UnsupportedOperationException("Node identity not supported for streamed nodes");
    }

    public String getSystemId() {
        return root.getSystemId();
    }

    /*@NotNull*/
    public String getBaseURI() {
        return Navigator.getBaseURI(this);
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Get the document order position of a node relative to this node.
     * Not supported for streamed nodes.
     *
     * @param other the node to be compared with this node
     * @throws UnsupportedOperationException always
     */
    public int compareOrder(NodeInfo other) {
        throw new UnsupportedOperationException("Document order is not supported for streamed nodes");
    }

    public int comparePosition(/*@NotNull*/ NodeInfo other) {
        throw new UnsupportedOperationException("Document order is not supported for streamed nodes");
    }

    /**
     * Get the String Value of the node.
     * Not available unless a string value has been set for the node
     */
    public String getStringValue() {
        if (stringValue == null) {
            throw new UnsupportedOperationException("The string value of a streamed node is not available");
        }
        return stringValue.toString();
    }

    public int getNameCode() {
        // Returns -1 for an unnamed node, and getFingerprint() passes that -1 on unchanged instead
        // of masking it.
        return nodeName == null ? -1 : nodeName.allocateNameCode(getNamePool());
    }

    public int getFingerprint() {
        int nc = getNameCode();
        if (nc == -1) {
            return -1;
        } else {
            return nc & NamePool.FP_MASK;
        }
    }

    /**
     * Get the local part of the name of this node. This is the name after the ":" if any.
     *
     * @return the local part of the name. For an unnamed node, returns the empty string
     */
    /*@NotNull*/
    public String getLocalPart() {
        return nodeName == null ? "" : nodeName.getLocalPart();
    }


    public String getURI() {
        return nodeName == null ? "" : nodeName.getURI();
    }

    /*@NotNull*/
    public String getDisplayName() {
        return nodeName == null ? "" : nodeName.getDisplayName();
    }

    /*@NotNull*/
    public String getPrefix() {
        return nodeName == null ? "" : nodeName.getPrefix();
    }

    public Configuration getConfiguration() {
        return root.getConfiguration();
    }

    public NamePool getNamePool() {
        return root.getNamePool();
    }

    public int getTypeAnnotation() {
        // Fails with a NullPointerException if no type annotation has been set, as for nodes not
        // built by AttributeIterator.
        return typeAnnotation.getFingerprint();
    }

    public SchemaType getSchemaType() {
        return typeAnnotation;
    }

    /*@NotNull*/
    public AtomicSequence atomize() throws XPathException {
        return typeAnnotation.atomize(this);
    }

    /*@Nullable*/
    public NodeInfo getParent() {
        return parent;
    }

    /**
     * Get an iterator over an axis of this node, returning all nodes on the axis.
     * @param axisNumber the axis to be navigated
     * @return a AxisIterator that scans the nodes reached by the axis in turn.
     * @throws UnsupportedOperationException if the axis is not supported
     */
    /*@NotNull*/
    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, AnyNodeTest.getInstance());
    }

    /**
     * Get an iterator over an axis of this node. Only the ancestor, ancestor-or-self, attribute,
     * namespace, parent and self axes are supported.
     * @param axisNumber the axis to be navigated
     * @param nodeTest A pattern to be matched by the returned nodes
     * @return a AxisIterator that scans the nodes reachable via the axis, returning nodes that match
     *     the nodetest
     * @throws UnsupportedOperationException if the axis is not supported
     */
    /*@NotNull*/
    public AxisIterator iterateAxis(byte axisNumber, /*@NotNull*/ NodeTest nodeTest) {
        // Axes that can never hold a node of this kind are answered first, before the
        // unsupported-axis check in the default case.
        if (AxisInfo.isAlwaysEmpty(axisNumber, nodeKind)) {
            return EmptyAxisIterator.emptyAxisIterator();
        }
        switch (axisNumber) {
            case AxisInfo.ANCESTOR:
                // A document node has no parent, so its ancestor axis is empty and
                // ancestor-or-self holds just the node itself.
                if (nodeKind == Type.DOCUMENT) {
                    return EmptyAxisIterator.emptyAxisIterator();
                }
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, false), nodeTest);
            case AxisInfo.ANCESTOR_OR_SELF:
                if (nodeKind == Type.DOCUMENT) {
                    return Navigator.filteredSingleton(this, nodeTest);
                }
                return new Navigator.AxisFilter(new Navigator.AncestorEnumeration(this, true), nodeTest);
            case AxisInfo.ATTRIBUTE:
                return EmptyAxisIterator.emptyAxisIterator();
            case AxisInfo.NAMESPACE:
                return EmptyAxisIterator.emptyAxisIterator();
            case AxisInfo.PARENT:
                return Navigator.filteredSingleton(getParent(), nodeTest);
            case AxisInfo.SELF:
                return Navigator.filteredSingleton(this, nodeTest);
            // Child and descendant axes, sibling axes and the other axes that move forward or
            // backward are refused, because a streamed node keeps no record of those nodes.
            default:
                XPathException err = new XPathException("Navigation using " + AxisInfo.axisName[axisNumber] +
                        " axis is not supported from a streamed input mode", "SXST0061");
                // The XPath error carrying the code SXST0061 travels as the cause of the unchecked
                // exception thrown here.
                throw new UnsupportedOperationException(err);
        }
    }


    public String getAttributeValue(/*@NotNull*/ String uri, /*@NotNull*/ String local) {
        return null;
    }

    public NodeInfo getRoot() {
        return root;
    }

    public DocumentInfo getDocumentRoot() {
        return root;
    }

    /**
     * Determine whether this node has any children
     * @return false
     */
    public boolean hasChildNodes() {
        return false;
    }


    /**
     * Generate id, from the document number and the node number (the latter unique within the document).
     *
     * @param buffer the buffer to contain the generated ID value
     */
    public void generateId(/*@NotNull*/ FastStringBuffer buffer) {
        // Produces ids such as "d3f17" for node 17 in document 3; they are unique only while each
        // node number is unique within its document.
        buffer.append("d" + root.getDocumentNumber());
        buffer.append("f" + nodeNumber);
    }


    public long getDocumentNumber() {
        return root.getDocumentNumber();
    }

    /**
     * Copy this node to a given outputter
     */
    public void copy(/*@NotNull*/ Receiver out, int copyOptions, int locationId) throws XPathException {
        Navigator.copy(this, out, copyOptions, locationId);
    }

    /**
     * Get all namespace declarations and undeclarations defined locally on this node.
     *
     * @param buffer not used
     * @return null
     */
    /*@Nullable*/
    public NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        return null;
    }

    public boolean isId() {
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public boolean isNilled() {
        return false;
    }

    public void setSystemId(String systemId) {
    }

    /**
     * Get the string value as a character sequence, as set for this node.
     *
     * @return the string value of the node
     */
    /*@NotNull*/
    public CharSequence getStringValueCS() {
        // Unlike getStringValue(), this throws NullPointerException rather than
        // UnsupportedOperationException when no value has been set.
        return stringValue.toString();
    }
}
