/*
 * Iterates the attributes of a streamed element node, keeping one matching attribute ready ahead
 * of time so that hasNext() can answer without consuming anything. A NameTest is resolved by a
 * single fingerprint lookup and yields at most one node. Any other test scans every attribute
 * index and filters with nodeTest.matches. A non-element yields nothing.
 */
package com.welromex.stream.om;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.AxisIteratorImpl;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.Type;

/**
 * An axis iterator over the attributes of an element node, optionally filtered by
 * an attribute name or a more general node test
 */
final class AttributeIterator extends AxisIteratorImpl implements LookaheadIterator<NodeInfo> {

    private FleetingElementNode element;
    private AttributeCollection attributes;
    private NodeTest nodeTest;
    private FleetingNode next;
    private int index;
    private int length;

    public AttributeIterator(FleetingElementNode element, AttributeCollection attributes, NodeTest nodeTest) {
        this.nodeTest = nodeTest;
        if (element.getNodeKind() == Type.ELEMENT) {
            this.element = element;
            this.attributes = attributes;
            index = 0;
            if (nodeTest instanceof NameTest) {
                NameTest test = (NameTest) nodeTest;
                // A negative index means no attribute has that name. A found attribute becomes
                // next directly, without a nodeTest.matches check.
                index = attributes.getIndexByFingerprint(test.getFingerprint());
                if (index < 0) {
                    next = null;
                } else {
                    next = makeAttributeNode(element, attributes, index);
                    index = 0;
                    // With length 0, the advance() triggered by the first next() call ends the
                    // iteration after this single attribute.
                    length = 0;  // go no further
                }
            } else {
                index = 0;
                length = attributes.getLength();
                // Primes next, so hasNext() is accurate before the first call to next().
                advance();
            }
        } else {
            next = null;
            index = 0;
            length = 0;
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public NodeInfo next() {
        if (next == null) {
            // Once the iterator is past the end, current is null and position is -1.
            current = null;
            position = -1;
            return null;
        } else {
            current = next;
            position++;
            // Fetching the following match only after current is taken keeps the one-node
            // lookahead.
            advance();
            return current;
        }
    }

    private void advance() {
        do {
            // For example, with length 3, indices 0, 1 and 2 are built and tested; at index 3 the
            // iteration stops.
            if (index >= length) {
                next = null;
                return;
            } else {
                next = makeAttributeNode(element, attributes, index);
                index++;
            }
        } while (!nodeTest.matches(next));
    }

    public AxisIterator getAnother() {
        // The new iterator starts again from the first attribute, whatever this iterator's
        // position is.
        return new AttributeIterator(element, attributes, nodeTest);
    }

    /**
     * Return the properties of this iterator
     * @return the value {@link net.sf.saxon.om.SequenceIterator#LOOKAHEAD}
     */

    public int getProperties() {
        return LOOKAHEAD;
    }

    private static FleetingNode makeAttributeNode(FleetingElementNode element, AttributeCollection attributes, int index) {
        // Every call builds a new node, and setParent draws a new node number from the document.
        // Rereading the same attribute therefore gives a different generated id.
        FleetingNode attr = new FleetingNode();
        attr.setParent(element);
        attr.setNodeKind(Type.ATTRIBUTE);
        attr.setNodeName(attributes.getNodeName(index));
        attr.setTypeAnnotation(attributes.getTypeAnnotation(index));
        attr.setStringValue(attributes.getValue(index));
        return attr;
    }

}
