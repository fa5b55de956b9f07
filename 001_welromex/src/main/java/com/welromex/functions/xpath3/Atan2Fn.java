package com.welromex.functions.xpath3;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements math:atan2($y, $x): the angle in radians, from -pi to pi, of the point (x, y).
 */
public class Atan2Fn extends SimpleExtensionFunction {

    /**
     * Registers atan2 in the math namespace with two xs:double arguments and an xs:double result,
     * which is what the casts in call() rely on.
     */
    public Atan2Fn() {
        super(new StructuredQName("math", NamespaceConstant.MATH, "atan2"),
                SequenceType.SINGLE_DOUBLE,
                SequenceType.SINGLE_DOUBLE, SequenceType.SINGLE_DOUBLE);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The argument order is y, then x, as in Math.atan2: atan2(1, 0) gives pi/2 and
                // atan2(0, -1) gives pi.
                double y = ((DoubleValue) arguments[0].head()).getDoubleValue();
                double x = ((DoubleValue) arguments[1].head()).getDoubleValue();
                return new DoubleValue(Math.atan2(y, x));
            }
        };
    }
}
