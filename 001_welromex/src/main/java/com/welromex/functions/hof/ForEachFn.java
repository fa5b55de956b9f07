package com.welromex.functions.hof;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function for-each($seq, $f): the concatenation of $f($item) for each item
 * of $seq, in order.
 */
public class ForEachFn extends SystemFunctionCall {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FunctionItem f = (FunctionItem) argument[1].evaluateItem(context);
        // The result is lazy: $f is called for each item only as the result iterator reaches it.
        return map(argument[0].iterate(context), f, context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return SequenceTool.toLazySequence(map(arguments[0].iterate(), (FunctionItem) arguments[1].head(), context));
    }

    private static SequenceIterator map(SequenceIterator base, final FunctionItem f, final XPathContext context) {
        MappingFunction<Item, Item> action = new MappingFunction<Item, Item>() {
            public SequenceIterator<? extends Item> map(Item item) throws XPathException {
                // The items of each call's result are delivered in turn, so an empty result
                // contributes nothing.
                return f.call(context, new Sequence[]{item}).iterate();
            }
        };
        return new MappingIterator<Item, Item>(base, action);
    }
}
