/*
 * Builds a text, comment or processing-instruction node from streamed content. open pushes a new
 * minor context whose receiver forwards each written item to append, which adds that item's string
 * value to a buffer. close pops that context, names the node from the constructor, and sends one
 * parentless node holding the buffered text to the result feed.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;

/**
 * A SimpleNodeConstructorFeed accumulates all the delivered items as a string value, and then
 * constructs a node of the same type as the original (text, comment, processing instruction) having this
 * string value
 */

public class SimpleNodeConstructorFeed extends ItemFeed {

    private FastStringBuffer buffer = new FastStringBuffer(100);

    public SimpleNodeConstructorFeed(Expression exp, Feed resultFeed, Stack<XPathContext> contextStack) {
        super(exp, resultFeed, contextStack);
    }

    public void open() throws XPathException {
        super.open();
        // This context is pushed here and popped first thing in close; the two steps must stay
        // paired or the shared context stack drifts.
        XPathContext context = getContextStack().peek().newMinorContext();
        getContextStack().push(context);
        SequenceWriter writer = new SequenceWriter(getPipelineConfiguration()){
            public void write(Item item) throws XPathException {
                SimpleNodeConstructorFeed.this.append(item);
            }
        };
        context.setReceiver(writer);

    }

    public void close() throws XPathException {
        getContextStack().pop();
        SimpleNodeConstructor constructor = (SimpleNodeConstructor)getExpression();
        NodeName nameCode = constructor.evaluateNodeName(getContext());
        Orphan node = new Orphan(getContext().getConfiguration());
        // The node kind comes from the constructor's static item type, so one feed class serves
        // each simple node kind.
        node.setNodeKind((short)constructor.getItemType(null).getPrimitiveType());
        node.setNodeName(nameCode);
        node.setStringValue(buffer);
        // A fresh buffer is created rather than clearing the one just passed to the node.
        buffer = new FastStringBuffer(100);
        getResult().append(node);
        super.close();
    }

    public void append(Item item) throws XPathException {
        // Items are concatenated with no separator between them.
        buffer.append(item.getStringValueCS());
    }
}
