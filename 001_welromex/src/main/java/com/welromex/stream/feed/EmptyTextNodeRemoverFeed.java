package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An EmptyTextNodeRemoverFeed passes on every item except zero-length text nodes
 */
public class EmptyTextNodeRemoverFeed extends ItemFeed {

    public EmptyTextNodeRemoverFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        if (item instanceof NodeInfo &&
                ((NodeInfo) item).getNodeKind() == Type.TEXT &&
                item.getStringValueCS().length() == 0) {
            return;
        }
        getResult().append(item);
    }
}
