package com.welromex.stream.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * A fleeting element node
 */
public class FleetingElementNode extends FleetingParentNode implements FingerprintedNode {

    /*@Nullable*/ private NamespaceBinding[] localNamespaces;
    /*@Nullable*/ private AttributeCollection attributes;

    public void setLocalNamespaces(/*@Nullable*/ NamespaceBinding[] namespaces) {
        localNamespaces = namespaces;
    }

    public void setAttributes(AttributeCollection attributes) {
        this.attributes = attributes;
    }

    /**
     * Copy this node to a given outputter. Not supported for streamed element nodes.
     */
    public void copy(/*@NotNull*/ Receiver out, int copyOptions, int locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported for element nodes in streaming mode");
    }

    /**
     * Get an iterator over an axis of this element. The attribute and namespace axes are handled
     * here; all other axes are delegated to the superclass.
     * @param axisNumber the axis to be navigated
     * @param nodeTest A pattern to be matched by the returned nodes
     * @return a AxisIterator that scans the nodes reachable via the axis, returning nodes that match
     *     the nodetest
     * @throws UnsupportedOperationException if the axis is not supported
     */

    public AxisIterator iterateAxis(byte axisNumber, /*@NotNull*/ NodeTest nodeTest) {
        switch (axisNumber) {
            case AxisInfo.ATTRIBUTE:
                // Any node test is passed on as it stands; a name test is served by a single
                // lookup inside AttributeIterator.
                return new AttributeIterator(this, attributes, nodeTest);
            case AxisInfo.NAMESPACE:
                return NamespaceNode.makeIterator(this, nodeTest);
            default:
                return super.iterateAxis(axisNumber, nodeTest);
        }
    }

    /*@NotNull*/
    public NamespaceBinding[] getDeclaredNamespaces(/*@Nullable*/ NamespaceBinding[] buffer) {
        // Returns the array exactly as set, which may be null even though the method is marked as
        // never returning null.
        return localNamespaces; // the supplied buffer is never used
    }

    public String getAttributeValue(/*@NotNull*/ String uri, /*@NotNull*/ String local) {
        // Fails with a NullPointerException if setAttributes() has not been called on this node.
        return attributes.getValue(uri, local);
    }

    public String getAttributeValue(int fp) {
        return attributes.getValueByFingerprint(fp);
    }
}
