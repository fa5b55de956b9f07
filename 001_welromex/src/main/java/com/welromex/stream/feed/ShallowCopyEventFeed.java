/*
 * Streams a shallow copy of the context node to the context's receiver. open starts a document or
 * element, sends the element's namespaces and applies templates in the stored mode to its
 * attributes. close ends the same node after the content in between has streamed. Both methods
 * read the context item, so it must be the same node at open and at close.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Type;

/**
 * A ShallowCopyEventFeed makes a shallow copy of the context node, applying templates
 * in the given mode to its attributes
 */

public class ShallowCopyEventFeed extends EventFeed {

    Mode mode;

    public ShallowCopyEventFeed(Mode mode, Feed parentExpressionFeed, Stack<XPathContext> contextStack) {
        super(null, parentExpressionFeed, contextStack);
        this.mode = mode;
    }

    public void open() throws XPathException {
        super.open();
        XPathContext context = getContext();
        SequenceReceiver receiver = context.getReceiver();
        NodeInfo node = (NodeInfo) context.getContextItem();
        // Document nodes get no namespaces and no attribute processing; only elements do.
        if (node.getNodeKind() == Type.DOCUMENT) {
            receiver.startDocument(0);
        } else {
            // The copied element is annotated as xs:anyType.
            receiver.startElement(new NameOfNode(node), AnyType.getInstance(), -1, 0);
            NamespaceIterator.sendNamespaces(node, receiver);
            XPathContextMajor childContext = context.newContext();
            // axis 2 is the attribute axis
            childContext.setCurrentIterator(node.iterateAxis(AxisInfo.ATTRIBUTE));
            TailCall tc = mode.applyTemplates(null, null, childContext, -1);
            // The tail-call loop runs until no further call is returned, so all attribute output
            // is written before open returns and before any child content.
            while (tc != null) {
                tc = tc.processLeavingTail();
            }
        }
    }

    public void close() throws XPathException {
        XPathContext context = getContext();
        SequenceReceiver receiver = context.getReceiver();
        NodeInfo node = (NodeInfo) context.getContextItem();
        if (node.getNodeKind() == Type.DOCUMENT) {
            receiver.endDocument();
        } else {
            receiver.endElement();
        }
        // super.close runs last, after the end event, mirroring super.open running first.
        super.close();
    }

}
