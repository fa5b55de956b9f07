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
import net.sf.saxon.value.SequenceType;

/**
 * The functions of one double argument in the XPath 3.0 math namespace (math:sin, math:sqrt,
 * math:log, ...): each takes an xs:double? and returns the empty sequence for the empty sequence,
 * otherwise the xs:double result of the operation. The nested classes are the individual functions.
 */
public abstract class TrigonometricFn extends SimpleExtensionFunction {

    /**
     * Create the function definition
     * @param localName the local name of the function in the math namespace
     */
    protected TrigonometricFn(String localName) {
        super(new StructuredQName("math", NamespaceConstant.MATH, localName),
                SequenceType.OPTIONAL_DOUBLE,
                SequenceType.OPTIONAL_DOUBLE);
    }

    /**
     * Apply the operation
     * @param input the argument
     * @return the result
     */
    protected abstract double compute(double input);

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                DoubleValue in = (DoubleValue) arguments[0].head();
                if (in == null) {
                    return EmptySequence.getInstance();
                }
                return new DoubleValue(compute(in.getDoubleValue()));
            }
        };
    }

    /** math:sin */
    public static class SinFn extends TrigonometricFn {
        public SinFn() {
            super("sin");
        }

        protected double compute(double input) {
            return Math.sin(input);
        }
    }

    /** math:cos */
    public static class CosFn extends TrigonometricFn {
        public CosFn() {
            super("cos");
        }

        protected double compute(double input) {
            return Math.cos(input);
        }
    }

    /** math:tan */
    public static class TanFn extends TrigonometricFn {
        public TanFn() {
            super("tan");
        }

        protected double compute(double input) {
            return Math.tan(input);
        }
    }

    /** math:asin */
    public static class AsinFn extends TrigonometricFn {
        public AsinFn() {
            super("asin");
        }

        protected double compute(double input) {
            return Math.asin(input);
        }
    }

    /** math:acos */
    public static class AcosFn extends TrigonometricFn {
        public AcosFn() {
            super("acos");
        }

        protected double compute(double input) {
            return Math.acos(input);
        }
    }

    /** math:atan */
    public static class AtanFn extends TrigonometricFn {
        public AtanFn() {
            super("atan");
        }

        protected double compute(double input) {
            return Math.atan(input);
        }
    }

    /** math:sqrt */
    public static class SqrtFn extends TrigonometricFn {
        public SqrtFn() {
            super("sqrt");
        }

        protected double compute(double input) {
            return Math.sqrt(input);
        }
    }

    /** math:log, the natural logarithm */
    public static class LogFn extends TrigonometricFn {
        public LogFn() {
            super("log");
        }

        protected double compute(double input) {
            return Math.log(input);
        }
    }

    /** math:log10, the base-ten logarithm */
    public static class Log10Fn extends TrigonometricFn {
        public Log10Fn() {
            super("log10");
        }

        protected double compute(double input) {
            return Math.log10(input);
        }
    }

    /** math:exp, e to the power of the argument */
    public static class ExpFn extends TrigonometricFn {
        public ExpFn() {
            super("exp");
        }

        protected double compute(double input) {
            return Math.exp(input);
        }
    }

    /** math:exp10, ten to the power of the argument */
    public static class Exp10Fn extends TrigonometricFn {
        public Exp10Fn() {
            super("exp10");
        }

        protected double compute(double input) {
            return Math.pow(10, input);
        }
    }
}
