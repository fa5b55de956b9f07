package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Implements the XPath 3.0 function for-each-pair($seq1, $seq2, $f): the concatenation of
 * $f($seq1[i], $seq2[i]) for each position i present in both sequences.
 */
public class ForEachPairFn extends SystemFunctionCall {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FunctionItem f = (FunctionItem) argument[2].evaluateItem(context);
        return pairs(argument[0].iterate(context), argument[1].iterate(context), f, context).iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return pairs(arguments[0].iterate(), arguments[1].iterate(), (FunctionItem) arguments[2].head(), context);
    }

    private static Sequence pairs(SequenceIterator first, SequenceIterator second, FunctionItem f,
                                  XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        while (true) {
            // Both iterators advance on every step and the loop stops at the shorter sequence: (1,
            // 2, 3) with (a, b) gives two calls, and the surplus item read from the longer one is
            // discarded.
            Item a = first.next();
            Item b = second.next();
            if (a == null || b == null) {
                break;
            }
            // Each call's result is grounded so that its items can be copied into the list.
            GroundedValue r = SequenceTool.toGroundedValue(f.call(context, new Sequence[]{a, b}));
            for (int i = 0; i < r.getLength(); i++) {
                result.add(r.itemAt(i));
            }
        }
        // The result is built eagerly; iterate() only walks the finished list.
        return new SequenceExtent(result);
    }
}
