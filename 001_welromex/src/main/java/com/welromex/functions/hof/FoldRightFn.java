package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements the XPath 3.0 function fold-right($seq, $zero, $f): starting from $zero, applies
 * $f($item, $accumulator) to each item of $seq from the last to the first.
 */
public class FoldRightFn extends SystemFunctionCall {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence zero = ExpressionTool.lazyEvaluate(argument[1], context, 1);
        FunctionItem f = (FunctionItem) argument[2].evaluateItem(context);
        return fold(argument[0].iterate(context), zero, f, context).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return fold(arguments[0].iterate(), arguments[1], (FunctionItem) arguments[2].head(), context);
    }

    private static Sequence fold(SequenceIterator base, Sequence zero, FunctionItem f, XPathContext context)
            throws XPathException {
        // The whole input is read into memory first, because items are processed from last to
        // first.
        SequenceExtent items = new SequenceExtent(base);
        Sequence data = zero;
        for (int i = items.getLength() - 1; i >= 0; i--) {
            // The item comes first and the accumulator second, the reverse of fold-left.
            data = SequenceTool.toGroundedValue(f.call(context, new Sequence[]{items.itemAt(i), data}));
        }
        // Grounding here means that even with an empty input the result is a fully evaluated
        // value, not the lazy zero.
        return SequenceTool.toGroundedValue(data);
    }
}
