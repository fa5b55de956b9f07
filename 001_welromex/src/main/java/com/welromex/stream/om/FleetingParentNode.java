package com.welromex.stream.om;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A parent node in a fleeting tree; that is, a tree in which we keep the bare minimum of
 * information, here the counts of the children seen so far, by kind and by name.
 */
public abstract class FleetingParentNode extends FleetingNode {

    /**
     * The counts only go up as children are notified, so each one gives the position of the most
     * recent matching child.
     */
    private int numberOfTextNodes = 0;
    private int numberOfCommentNodes = 0;
    private int numberOfProcessingInstructions = 0;
    private int numberOfElements = 0;
    /*@Nullable*/ private HashMap<NodeName, Integer> elementsByName;
    /*@Nullable*/ private HashMap<NodeName, Integer> processingInstructionsByName;

    /**
     * Notify the presence of a child node, for the purpose of calculating position()
     * @param nodeKind kind of node
     * @param name name of node (null if type is not ELEMENT or PROCESSING_INSTRUCTION)
     */

    public void incrementChildCount(int nodeKind, NodeName name) {
        // The name must be non-null for elements and processing instructions, as it becomes the
        // key in the per-name map.
        switch (nodeKind) {
            case Type.ELEMENT:
                numberOfElements++;
                if (elementsByName == null) {
                    elementsByName = new HashMap<NodeName, Integer>(4);
                    elementsByName.put(name, 1);
                } else {
                    Integer count = elementsByName.get(name);
                    if (count == null) {
                        elementsByName.put(name, 1);
                    } else {
                        // Counts are kept per full NodeName; the wildcard tests below add up the
                        // entries that match instead of keeping separate counters.
                        elementsByName.put(name, count.intValue() + 1);
                    }
                }
                return;
            case Type.TEXT:
                numberOfTextNodes++;
                return;
            case Type.COMMENT:
                numberOfCommentNodes++;
                return;
            case Type.PROCESSING_INSTRUCTION:
                numberOfProcessingInstructions++;
                if (processingInstructionsByName == null) {
                    processingInstructionsByName = new HashMap<NodeName, Integer>(4);
                    processingInstructionsByName.put(name, 1);
                } else {
                    Integer count = processingInstructionsByName.get(name);
                    if (count == null) {
                        processingInstructionsByName.put(name, 1);
                    } else {
                        processingInstructionsByName.put(name, count.intValue() + 1);
                    }
                }
                return;
            default:
                throw new AssertionError("Invalid child node kind " + nodeKind);

        }
    }

    /**
     * Get the number of children of this node notified so far that match the supplied node test.
     * The supplied node test is assumed to be a simple node test (one of node(), *, element(),
     * element(localname), element(*, localname), comment(), text(), processing-instruction()).
     * The logic has to be different in each case
     * @param nodeTest Identifies what kinds of children are to be counted, for example, *
     * includes elements only
     * @return the number of matching children (1-based position of the latest one)
     * @throws net.sf.saxon.trans.XPathException
     *          if the node test is not supported
     */
    public int getPosition(/*@Nullable*/ NodeTest nodeTest) throws XPathException {
        if (nodeTest instanceof NodeKindTest) {
            int nodeKind = ((NodeKindTest) nodeTest).getNodeKind();
            switch (nodeKind) {
                case Type.ELEMENT:
                    return numberOfElements;
                case Type.TEXT:
                    return numberOfTextNodes;
                case Type.COMMENT:
                    return numberOfCommentNodes;
                case Type.PROCESSING_INSTRUCTION:
                    return numberOfProcessingInstructions;
                default:
                    // A node-kind test for any other kind, such as attribute, is taken to be a
                    // programming error rather than an unsupported pattern.
                    throw new AssertionError("Invalid child node kind " + nodeKind);

            }
        }

        if (nodeTest instanceof NameTest) {
            int nodeKind = ((NameTest) nodeTest).getNodeKind();
            NodeName name = ((NameTest) nodeTest).getNodeName();
            switch (nodeKind) {
                case Type.ELEMENT:
                    // Unboxing throws NullPointerException if no child of this name or kind has
                    // been notified yet, because the lookup then returns null.
                    return elementsByName.get(name);
                case Type.PROCESSING_INSTRUCTION:
                    return processingInstructionsByName.get(name);
                default:
                    throw new AssertionError("Invalid named child node kind " + nodeKind);
            }
        }

        if (nodeTest instanceof AnyNodeTest || nodeTest instanceof AnyChildNodeTest) {
            // Sums all four kinds, so node() counts every child seen so far. For example 2
            // elements, 3 text nodes and 1 comment give 6.
            return numberOfTextNodes + numberOfCommentNodes + numberOfProcessingInstructions + numberOfElements;
        }

        if (nodeTest instanceof NamespaceTest) {
            int nodeKind = ((NamespaceTest) nodeTest).getNodeKind();
            String uri = ((NamespaceTest) nodeTest).getNamespaceURI();
            if (nodeKind == Type.ELEMENT) {
                int count = 0;
                // Fails with a NullPointerException if no element child has been notified, since
                // the map is still null.
                for (Map.Entry<NodeName, Integer> entry : elementsByName.entrySet()) {
                    if (entry.getKey().isInNamespace(uri)) {
                        // Adds the counts of every element name in the namespace, e.g. a:x seen
                        // twice and a:y seen once give 3.
                        count += entry.getValue();
                    }
                }
                return count;
            } else {
                throw new AssertionError("Invalid child node kind in namespace test: " + nodeKind);
            }
        }

        if (nodeTest instanceof LocalNameTest) {
            int nodeKind = ((LocalNameTest) nodeTest).getNodeKind();
            String lname = ((LocalNameTest) nodeTest).getLocalName();
            if (nodeKind == Type.ELEMENT) {
                int count = 0;
                for (Map.Entry<NodeName, Integer> entry : elementsByName.entrySet()) {
                    // Matches the local name in any namespace, so p:item and q:item are added
                    // together.
                    if (entry.getKey().getLocalPart().equals(lname)) {
                        count += entry.getValue();
                    }
                }
                return count;
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // the map is keyed by NodeName, so match on the local part
                int count = 0;
                for (Map.Entry<NodeName, Integer> entry : processingInstructionsByName.entrySet()) {
                    if (entry.getKey().getLocalPart().equals(lname)) {
                        count += entry.getValue();
                    }
                }
                return count;
            } else {
                throw new AssertionError("Invalid child node kind in local name test: " + nodeKind);
            }
        }

        // Only node tests that are not one of the supported simple forms reach here; they are
        // reported as an XPathException, not an assertion.
        throw new XPathException("Unsupported node test " + nodeTest.getClass() + " in positional pattern");

    }

}
