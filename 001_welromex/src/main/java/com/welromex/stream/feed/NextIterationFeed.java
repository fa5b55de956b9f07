package com.welromex.stream.feed;

import com.welromex.xslt3.instruct.NextIteration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Buffers the streamed parameter of a next-iteration until its sequence is complete. The other
 * parameters are evaluated eagerly when the feed closes, and then all of them are set.
 */
public class NextIterationFeed extends ItemFeed {

    private int streamedArgument;
    private List<Item> inputValue = new ArrayList<Item>(4);

    public NextIterationFeed(Expression inst, Feed result, Stack<XPathContext> contextStack, int arg) throws XPathException {
        super(inst, result, contextStack);
        streamedArgument = arg;
    }

    public void open() throws XPathException {
        inputValue = new ArrayList<Item>(4);
        getResult().open();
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
        XPathContext context = getContext();
        // As in NextIteration, every value is computed before any parameter is set, since one
        // parameter may read the old value of another. The streamed parameter receives the whole
        // buffered sequence, in arrival order.
        Sequence[] values = new Sequence[actualParams.length];
        for (int i = 0; i < actualParams.length; i++) {
            values[i] = i == streamedArgument ? SequenceExtent.makeSequenceExtent(inputValue) :
                    ExpressionTool.eagerEvaluate(actualParams[i].getSelectExpression(), context);
        }
        for (int i = 0; i < actualParams.length; i++) {
            context.setLocalVariable(actualParams[i].getSlotNumber(), values[i]);
        }
        getResult().close();
    }


}
