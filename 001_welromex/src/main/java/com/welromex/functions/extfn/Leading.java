/*
 * Implements saxon:leading, which returns the longest run of items at the start of the input
 * sequence for which the supplied function, or the inherited fn:data atomizer when only one
 * argument is given, has an effective boolean value of true. LeadingCall wraps a LeadingIterator
 * over the first argument in a lazy sequence, so each item is tested only when the caller pulls
 * it. The iterator stops at the first item that fails the test and closes its base iterator.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class Leading extends GeneralFilterFunction {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "leading");

    /**
     * Get the name of the function, as a QName
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Create a call on this function. This method is called at compile time.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new LeadingCall();
    }
    private static class LeadingCall extends GeneralFilterFunctionCall {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            XPathContext cleanContext = context.newCleanContext();
            // With one argument this uses the fn:data function item that supplyStaticContext saved
            // for that case.
            FunctionItem function = arguments.length == 2 ? (FunctionItem) arguments[1].head() : atomizer;
            return SequenceTool.toLazySequence(new LeadingIterator(arguments[0].iterate(), function, cleanContext));
        }
    }

    /**
     * Iterator that returns the leading items of a sequence for which the filter predicate is true
     */
    private static class LeadingIterator implements SequenceIterator {

        private SequenceIterator base;
        private FunctionItem function;
        private XPathContext context;
        /**
         * Once set, next() returns null on every later call, even if the base still holds items.
         */
        private boolean exhausted = false;
        private Sequence[] args = new Sequence[1];

        public LeadingIterator(SequenceIterator base, FunctionItem function, XPathContext context) {
            this.base = base;
            this.function = function;
            this.context = context;
        }

        @Override
        public Item next() throws XPathException {
            if (exhausted) {
                return null;
            }
            Item next = base.next();
            if (next == null) {
                return null;
            }
            args[0] = next;
            // For input (3, 5, 0, 7) with the default atomizer, 3 and 5 are true and 0 is false,
            // so the result is (3, 5) and 7 is never read.
            boolean matches = ExpressionTool.effectiveBooleanValue(function.call(context, args).iterate());
            if (matches) {
                return next;
            } else {
                // This is set before closing the base, so later calls return null without touching
                // the closed iterator.
                exhausted = true;
                base.close();
                return null;
            }
        }

        @Override
        public Item current() {
            // After exhaustion this reports no current item, not the rejected item the base last
            // returned.
            return (exhausted ? null : base.current());
        }

        @Override
        public int position() {
            return (exhausted ? -1 : base.position());
        }

        @Override
        public void close() {
            base.close();
        }

        @Override
        public SequenceIterator getAnother() throws XPathException {
            // The copy starts unexhausted over a fresh copy of the base, so it re-applies the same
            // function from the first item.
            return new LeadingIterator(base.getAnother(), function, context);
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }
}
