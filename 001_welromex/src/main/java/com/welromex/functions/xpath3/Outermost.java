package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements the XPath 3.0 function outermost($nodes): the nodes of the sequence that have no
 * ancestor in the sequence, in document order without duplicates.
 */
public class Outermost extends SystemFunctionCall {

    public ItemType getItemType(TypeHierarchy th) {
        return argument[0].getItemType(th);
    }

    public int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET | StaticProperty.PEER_NODESET;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return outermost(argument[0].iterate(context)).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return outermost(arguments[0].iterate());
    }

    private static SequenceExtent outermost(SequenceIterator nodes) throws XPathException {
        // Document order without duplicates lets each node be checked against only the last node
        // kept.
        SequenceIterator sorted = new DocumentOrderIterator(nodes, GlobalOrderComparer.getInstance());
        List<NodeInfo> result = new ArrayList<NodeInfo>();
        NodeInfo last = null;
        NodeInfo node;
        while ((node = (NodeInfo) sorted.next()) != null) {
            // in document order, a node with an ancestor in the set follows the last node kept and
            // lies within it
            if (last == null || !isDescendant(last, node)) {
                result.add(node);
                // Only kept nodes become last. A dropped node lies within last, so its own
                // descendants do too, and they are dropped against last: a, a/b, a/b/c, d gives a
                // and d.
                last = node;
            }
        }
        return new SequenceExtent(result);
    }

    /**
     * Test whether one node has another as an ancestor (an attribute or namespace has its element
     * and the element's ancestors)
     */
    static boolean isDescendant(NodeInfo ancestor, NodeInfo node) {
        // The nodes are compared by identity, so a node is never its own ancestor.
        return !ancestor.isSameNodeInfo(node) && Navigator.isAncestorOrSelf(ancestor, node);
    }
}
