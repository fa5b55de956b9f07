package com.welromex.stream.feed;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A <tt>BufferingFeed</tt> is a kind of Feed that buffers the items received as input and
 * evaluates its expression over them when the input is closed
 */
public class BufferingFeed extends ItemFeed {

    /**
     * Holds the items received since the last close.
     */
    private List<Item> inputValue = new ArrayList<Item>(4);

    public BufferingFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
    }

    /**
     * Add an item to the buffer, warning once that execution is not fully streamed.
     *
     * @param item The item from the higher level pipeline to be written
     * @throws XPathException if a component of the stream pipeline fails
     */

    public void append(Item item) throws XPathException {
        inputValue.add(item);

        // The size becomes 2 only once per fill of the buffer, so a single item never triggers the
        // warning and larger inputs warn once.
        if (inputValue.size() == 2) {
            try {
                XPathContext c = getContext();
                c.getController().getErrorListener().warning(
                    new TransformerException("Execution of " + getExpression().getExpressionName() + " is not fully streamed"));
            } catch (Exception err) {
            }
        }
    }

    public void close() throws XPathException {
        XPathContext context = getContext();
        // The buffered items, possibly an empty sequence, are made available to the expression as
        // a dynamic value on the stack frame before it is evaluated.
        context.getStackFrame().pushDynamicValue(SequenceExtent.makeSequenceExtent(inputValue));
        // The buffer is reset before evaluation, so the next open/close cycle starts empty.
        inputValue = new ArrayList<Item>(4);
        SequenceIterator iter = getExpression().iterate(getContext());
        Item item;
        while ((item = iter.next()) != null) {
            getResult().append(item);
        }
        // Close is passed on only after every result item has been appended.
        getResult().close();
    }

}
