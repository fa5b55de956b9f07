package com.welromex.stream.feed;

import com.welromex.xslt3.instruct.NextIteration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Buffers the streamed parameter of a next-iteration until its sequence is complete. The other
 * parameters are evaluated eagerly when the feed opens.
 */
public class NextIterationFeed extends ItemFeed {

    private int streamedArgument;
    private List<Item> inputValue = new ArrayList<Item>(4);

    public NextIterationFeed(Expression inst, Feed result, Stack<XPathContext> contextStack, int arg) throws XPathException {
        super(inst, result, contextStack);
        streamedArgument = arg;
    }

    public void open() throws XPathException {
        getResult().open();
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        XPathContext context = getContext();
        for (int i = 0; i < actualParams.length; i++) {
            // The streamed parameter is skipped here. Its slot is set only in close, once every
            // item has arrived.
            if (i != streamedArgument) {
                WithParam wp = actualParams[i];
                context.setLocalVariable(wp.getSlotNumber(), wp.getSelectValue(context));
            }
        }
    }

    /**
     * Append an item to the results
     *
     * @param item the item to be appended
     * @throws XPathException if processing fails
     */

    public void append(Item item) throws XPathException {
        inputValue.add(item);
    }

    public void close() throws XPathException {
        WithParam[] actualParams = ((NextIteration) getExpression()).getParameters();
        WithParam wp = actualParams[streamedArgument];
        XPathContext context = getContext();
        // The slot receives the whole buffered sequence, in arrival order.
        context.setLocalVariable(wp.getSlotNumber(), SequenceExtent.makeSequenceExtent(inputValue));
        getResult().close();
    }


}
