/*
 * Finds the smallest or largest of a streamed sequence of atomic values one item at a time,
 * without buffering the sequence. open builds a comparer from the Minimax expression and clears
 * the state. Each append converts, checks and compares one value against the best so far. close
 * promotes the winner to the numeric type seen and sends it, or nothing, to the result feed before
 * closing that feed. For max the comparer is reversed, so the single "keep the smaller" rule
 * serves both functions.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A MinimaxFeed computes the minimum or maximum of the items supplied to it in streaming manner
 */

public class MinimaxFeed extends ItemFeed {

    /**
     * Best value so far; for max it holds the largest, because the comparer is reversed. Null
     * means no usable value has arrived yet.
     */
    private AtomicValue min = null;
    private AtomicComparer atomicComparer;
    /**
     * Set when a double, including a converted untyped value, or a float arrives, so close can
     * promote the result to double, or else to float.
     */
    private boolean foundDouble = false;
    private boolean foundFloat = false;
    private boolean foundNaN = false;
    /**
     * Common supertype of the types of all accepted values. It is only read once min is non-null,
     * and the first value resets it, so open need not clear it.
     */
    private AtomicType lowestCommonSuperType;
    private boolean ignoreNaN;


    public MinimaxFeed(Expression exp, Feed parentFeed, Stack<XPathContext> contextStack) {
        super(exp, parentFeed, contextStack);
    }

    public void open() throws XPathException {
        Minimax function = (Minimax) getExpression();
        atomicComparer = function.getAtomicComparer(getContext());
        // opcode 3 is max(): reverse the ordering so the same "min" logic applies
        if (function.getDetails().opcode == 3) {
            atomicComparer = new DescendingComparer(atomicComparer);
        }
        ignoreNaN = function.isIgnoreNaN();
        // Clearing the state lets the same feed be opened again for a new sequence.
        min = null;
        foundDouble = false;
        foundFloat = false;
        foundNaN = false;
        getResult().open();
    }

    public void append(Item item) throws XPathException {
        AtomicValue value = (AtomicValue) item;
        TypeHierarchy th = getContext().getConfiguration().getTypeHierarchy();

        // Untyped values are compared as doubles. A string that is not a number fails with
        // FORG0001 rather than being skipped.
        if (value instanceof UntypedAtomicValue) {
            try {
                StringToDouble converter = getContext().getConfiguration().getConversionRules().getStringToDoubleConverter();
                value = new DoubleValue(converter.stringToNumber(value.getStringValueCS()));
                foundDouble = true;
            } catch (NumberFormatException e) {
                XPathException de = new XPathException("Failure converting " + Err.wrap(value.getStringValueCS()) + " to a number");
                de.setErrorCode("FORG0001");
                de.setXPathContext(getContext());
                throw de;
            }
        } else if (value instanceof DoubleValue) {
            foundDouble = true;
        } else if (value instanceof FloatValue) {
            foundFloat = true;
        }

        // A NaN skips the ordered-type check. When kept, it still takes part in the comparison,
        // but close discards whichever value won and returns NaN.
        if (value.isNaN()) {
            if (ignoreNaN) {
                return;
            }
            foundNaN = true;
        } else if (!value.getPrimitiveType().isOrdered(false)) {
            XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type");
            de.setErrorCode("FORG0006");
            de.setIsTypeError(true);
            de.setXPathContext(getContext());
            throw de;
        }
        if (min == null) {
            min = value;
            lowestCommonSuperType = value.getItemType();
        } else {
            lowestCommonSuperType = (AtomicType) Type.getCommonSuperType(lowestCommonSuperType, value.getItemType(), th);
            try {
                // Worked example for max over 3, 7, 1: 3 becomes min; the descending comparer
                // ranks 7 below 3, so 7 replaces it; 1 ranks above 7 and is dropped, leaving 7.
                if (atomicComparer.compareAtomicValues(value, min) < 0) {
                    min = value;
                }
            } catch (ClassCastException err) {
                // A comparer that cannot handle the pair signals it with a ClassCastException,
                // which is reported as type error FORG0006.
                XPathException de = new XPathException("Cannot compare " + min.getItemType() + " with " +
                    value.getItemType());
                de.setErrorCode("FORG0006");
                de.setIsTypeError(true);
                de.setXPathContext(getContext());
                throw de;
            }
        }
    }

    public void close() throws XPathException {
        // Empty input, or input made only of ignored NaNs, yields the empty sequence.
        if (min != null) {
            // NaN is produced as a float here. The promotion below turns it into a double NaN if
            // any double was seen.
            if (foundNaN) {
                min = FloatValue.NaN;
            }
            ConversionRules rules = getContext().getConfiguration().getConversionRules();
            if (foundDouble) {
                if (!(min instanceof DoubleValue)) {
                    min = Converter.convert(min, BuiltInAtomicType.DOUBLE, rules);
                }
            } else if (foundFloat) {
                if (!(min instanceof FloatValue)) {
                    min = Converter.convert(min, BuiltInAtomicType.FLOAT, rules);
                }
            }
            // A mix of numeric types (xs:numeric in common) keeps the type of the value chosen.
            if (lowestCommonSuperType != BuiltInAtomicType.NUMERIC) {
                min = Converter.convert(min, lowestCommonSuperType, rules);
            }
            // At most one item is appended, and the result feed is closed whether or not one was.
            getResult().append(min);
        }
        getResult().close();

    }


}
