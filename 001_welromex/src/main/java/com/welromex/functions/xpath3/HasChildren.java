package com.welromex.functions.xpath3;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Implements the XPath 3.0 function has-children() and has-children($node): true if the node (by
 * default the context item, which must then be a node) has at least one child node; false for the
 * empty sequence.
 */
public class HasChildren extends SystemFunctionCall {

    /**
     * Without an argument, the result depends on the context item, so it must be evaluated within
     * its own focus. With an argument, the usual dependencies apply.
     */
    public int getIntrinsicDependencies() {
        return argument.length == 0 ? StaticProperty.DEPENDS_ON_CONTEXT_ITEM : super.getIntrinsicDependencies();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        NodeInfo node;
        if (argument.length == 0) {
            // The empty argument array makes the context item the node, as in a zero-argument
            // call.
            node = getDefaultArgumentNode(context, new Sequence[0], "has-children()");
        } else {
            node = (NodeInfo) argument[0].evaluateItem(context);
        }
        // A null node, from an empty argument, gives false rather than an error.
        return BooleanValue.get(node != null && node.hasChildNodes());
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = getDefaultArgumentNode(context, arguments, "has-children()");
        return BooleanValue.get(node != null && node.hasChildNodes());
    }
}
