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
 * Implements math:pi(): the xs:double closest to pi.
 */
public class Pi extends SimpleExtensionFunction {

    public Pi() {
        super(new StructuredQName("math", NamespaceConstant.MATH, "pi"),
                SequenceType.SINGLE_DOUBLE);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                return new DoubleValue(Math.PI);
            }
        };
    }
}
