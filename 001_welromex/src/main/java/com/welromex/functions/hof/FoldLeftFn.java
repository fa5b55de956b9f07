package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function fold-left($seq, $zero, $f): starting from $zero, applies
 * $f($accumulator, $item) to each item of $seq from the first to the last.
 */
public class FoldLeftFn extends SystemFunctionCall {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The zero value is evaluated lazily, so it is never computed beyond what the fold itself
        // reads.
        Sequence zero = ExpressionTool.lazyEvaluate(argument[1], context, 1);
        FunctionItem f = (FunctionItem) argument[2].evaluateItem(context);
        // The fold is eager: the whole input is consumed before the first result item is
        // delivered.
        return fold(argument[0].iterate(context), zero, f, context).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return fold(arguments[0].iterate(), arguments[1], (FunctionItem) arguments[2].head(), context);
    }

    private static Sequence fold(SequenceIterator base, Sequence zero, FunctionItem f, XPathContext context)
            throws XPathException {
        // With an empty input sequence the zero value is returned as it was supplied.
        Sequence data = zero;
        Item item;
        while ((item = base.next()) != null) {
            // the accumulated value is read once per step, so hold it as a grounded value
            data = SequenceTool.toGroundedValue(f.call(context, new Sequence[]{data, item}));
        }
        return data;
    }
}
