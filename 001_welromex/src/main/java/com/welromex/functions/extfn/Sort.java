package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedIterator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Extension function saxon:sort. The function takes a sequence to be sorted as input,
 * plus an optional second argument supplying a function that computes the sort key of
 * each item; if it is absent, the items are atomized to obtain the sort key.
 */

public class Sort extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "sort");

    /**
     * Get the name of the function
     */
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Create a call on this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new SortCall();
    }

    private static class SortCall extends GeneralFilterFunctionCall {

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            // The key function runs in a clean context, so the key depends only on the item passed
            // in and not on the caller's focus.
            final XPathContext cleanContext = context.newCleanContext();
            // With one argument the items are atomized; with two, the supplied function computes
            // each key.
            final FunctionItem function = arguments.length == 2 ?
                    (FunctionItem)arguments[1].head() : atomizer;
            final Sequence[] args = new Sequence[1];

            SortKeyEvaluator sortkey = new SortKeyEvaluator() {
                public AtomicValue evaluateSortKey(int n, XPathContext context) throws XPathException {
                    // The sorted iterator sets each item as the context item before asking for its
                    // key, and the item is passed on from there as the single argument.
                    args[0] = context.getContextItem();
                    return (AtomicValue)((function).call(cleanContext, args)).head();
                }
            };
            // One key only, compared under the default collation; the final true passes a flag on
            // to the sorted iterator, whose meaning is fixed there.
            AtomicComparer[] comparers = new AtomicComparer[] {
                    new GenericAtomicComparer(context.getCollation(defaultCollation), context)
            };

            // The result is lazy; sorting happens when it is first read, not in this call.
            return SequenceTool.toLazySequence(
                    new SortedIterator(context, arguments[0].iterate(), sortkey, comparers, true));

        }


    }


}
