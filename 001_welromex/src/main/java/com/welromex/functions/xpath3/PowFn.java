package com.welromex.functions.xpath3;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements math:pow($x, $y): x to the power y, following IEEE pow, so that for example
 * pow(1, NaN) and pow(-1, INF) are 1; the empty sequence if $x is empty.
 */
public class PowFn extends SimpleExtensionFunction {

    public PowFn() {
        super(new StructuredQName("math", NamespaceConstant.MATH, "pow"),
                SequenceType.OPTIONAL_DOUBLE,
                SequenceType.OPTIONAL_DOUBLE, SequenceType.SINGLE_NUMERIC);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                DoubleValue x = (DoubleValue) arguments[0].head();
                if (x == null) {
                    return EmptySequence.getInstance();
                }
                double y = ((NumericValue) arguments[1].head()).getDoubleValue();
                return new DoubleValue(pow(x.getDoubleValue(), y));
            }
        };
    }

    /**
     * x to the power y under IEEE 754 pow, where Java's Math.pow differs for a base of 1 or -1
     */
    private static double pow(double x, double y) {
        if (x == 1 || (x == -1 && Double.isInfinite(y))) {
            return 1.0;
        }
        return Math.pow(x, y);
    }
}
