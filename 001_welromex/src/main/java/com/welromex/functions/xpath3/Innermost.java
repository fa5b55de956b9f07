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
 * Implements the XPath 3.0 function innermost($nodes): the nodes of the sequence that have no
 * descendant in the sequence, in document order without duplicates.
 */
public class Innermost extends SystemFunctionCall {

    public ItemType getItemType(TypeHierarchy th) {
        return argument[0].getItemType(th);
    }

    /**
     * The result is in document order, has no duplicates, and no node in it contains another,
     * hence the ordered and peer properties.
     */
    public int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET | StaticProperty.PEER_NODESET;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return innermost(argument[0].iterate(context)).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return innermost(arguments[0].iterate());
    }

    private static SequenceExtent innermost(SequenceIterator nodes) throws XPathException {
        // The nodes are sorted and deduplicated first, because the scan below relies on a node's
        // subtree following it in document order.
        List<NodeInfo> sorted = new ArrayList<NodeInfo>();
        SequenceIterator iter = new DocumentOrderIterator(nodes, GlobalOrderComparer.getInstance());
        NodeInfo node;
        while ((node = (NodeInfo) iter.next()) != null) {
            sorted.add(node);
        }
        List<NodeInfo> result = new ArrayList<NodeInfo>();
        for (int i = 0; i < sorted.size(); i++) {
            NodeInfo n = sorted.get(i);
            boolean hasDescendant = false;
            // the nodes within the subtree of n follow it immediately in document order
            for (int j = i + 1; j < sorted.size() && Navigator.isAncestorOrSelf(n, sorted.get(j)); j++) {
                // isDescendant excludes n itself, so n is dropped as soon as any node of its
                // subtree in the set is a true descendant.
                if (Outermost.isDescendant(n, sorted.get(j))) {
                    hasDescendant = true;
                    break;
                }
            }
            // For the nodes a, a/b and a/c, the result is b and c, and a is dropped.
            if (!hasDescendant) {
                result.add(n);
            }
        }
        return new SequenceExtent(result);
    }
}
