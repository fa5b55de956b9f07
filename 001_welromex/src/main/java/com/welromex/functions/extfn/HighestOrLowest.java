package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Shared call implementation for highest() and lowest(). It returns every item whose key equals
 * the extreme key.
 */
public class HighestOrLowest extends GeneralFilterFunction.GeneralFilterFunctionCall {

    /**
     * Call the extension function.
     *
     * @param context   The XPath dynamic evaluation context
     * @param arguments The values of the arguments passed to the extension function.
     *                  Generally, it is advisable (though not essential) to call the argument evaluate() methods
     *                  lazily only when the value of the argument is actually required. Note that the types of the
     *                  arguments will have been checked statically.
     * @return the result returned by the extension function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        XPathContext cleanContext = context.newCleanContext();
        FunctionItem function = arguments.length == 2 ? (FunctionItem) arguments[1].head() : atomizer;
        Sequence[] args = new Sequence[1];
        AtomicValue maxSoFar = null;
        List<Item> highestSoFar = new ArrayList<Item>();
        AtomicComparer comparer = new GenericAtomicComparer(
                context.getCollation(defaultCollation), context);
        // Wrapping in a descending comparer flips the sign of every comparison, so the same
        // "greater than" loop finds the minimum.
        if (getDefinition() instanceof Lowest) {
            // for lowest, reverse the order of comparison
            comparer = new DescendingComparer(comparer);
        }

        SequenceIterator iter = arguments[0].iterate();
        Item next;
        while (true) {
            next = iter.next();
            if (next == null) {
                break;
            }
            args[0] = next;
            // the key is the head of the function result, which may be lazy (as from data#1)
            Item key = function.call(cleanContext, args).head();
            if (!(key instanceof AtomicValue)) {
                throw new XPathException("Result of function supplied as second argument to " +
                        getDefinition().getFunctionQName().getDisplayName() +
                        " must be an atomic value", "XPTY0004");
            }
            if (maxSoFar == null) {
                highestSoFar.add(next);
                maxSoFar = (AtomicValue) key;
            } else {
                int result = comparer.compareAtomicValues((AtomicValue) key, maxSoFar);
                // A strictly better key discards all earlier candidates. Equal keys are kept in
                // input order. For example, keys 3, 5, 5, 2 give items 2 and 3 for highest and
                // item 4 for lowest.
                if (result > 0) {
                    highestSoFar.clear();
                    highestSoFar.add(next);
                    maxSoFar = (AtomicValue) key;
                } else if (result == 0) {
                    highestSoFar.add(next);
                }
            }
        }
        // Empty input leaves the list empty and yields an empty sequence.
        return new SequenceExtent(highestSoFar);

    }
}
