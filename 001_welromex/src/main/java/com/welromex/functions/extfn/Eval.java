package com.welromex.functions.extfn;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * Implements saxon:eval($expr, $p1, ... $p9): evaluates an expression compiled earlier by
 * saxon:expression(), with the further arguments as the values of its variables $p1 to $p9 and the
 * caller's focus as its focus.
 */
public class Eval extends SimpleExtensionFunction {

    /**
     * The prepared expression, then up to nine values for $p1 to $p9. The configuration is needed
     * to build the ExternalObjectType for PreparedExpression.
     */
    public Eval(Configuration config) {
        // The first argument is the prepared expression and up to nine further ones fill $p1 to
        // $p9. The last type covers every further argument.
        super(new StructuredQName("", "http://saxon.sf.net/", "eval"), 1, 10,
                SequenceType.ANY_SEQUENCE,
                SequenceType.makeSequenceType(
                        new ExternalObjectType(Evaluate.PreparedExpression.class, config), StaticProperty.EXACTLY_ONE),
                SequenceType.ANY_SEQUENCE);
    }

    /**
     * The caller's focus is the focus of the evaluated expression
     */
    @Override
    public boolean dependsOnFocus() {
        return true;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new EvalCall();
    }

    private static class EvalCall extends ExtensionFunctionCall {

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            context.getConfiguration().checkLicensedFeature(8, "saxon:eval");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Object prepared = ((ObjectValue) arguments[0].head()).getObject();
            // Any other external object is rejected with a type error.
            if (!(prepared instanceof Evaluate.PreparedExpression)) {
                throw new XPathException("The first argument of saxon:eval() must be an expression returned by saxon:expression()",
                        "XPTY0004");
            }
            Evaluate.PreparedExpression pexpr = (Evaluate.PreparedExpression) prepared;
            // A clean context keeps the caller's local variables out of reach. The new stack frame
            // is sized by the prepared expression's own map.
            XPathContextMajor cleanContext = context.newCleanContext();
            cleanContext.openStackFrame(pexpr.stackFrameMap);
            for (int i = 1; i < arguments.length; i++) {
                // Argument i fills variables[i - 1], so the second argument becomes $p1. The
                // prepared expression needs at least as many variables as parameters supplied.
                int slot = pexpr.variables[i - 1].getLocalSlotNumber();
                // Each parameter value is read fully before evaluation starts.
                cleanContext.setLocalVariable(slot, SequenceExtent.makeSequenceExtent(arguments[i].iterate()));
            }
            // The caller's current iterator gives the evaluated expression its context item,
            // position and size.
            cleanContext.setCurrentIterator(context.getCurrentIterator());
            // The result is lazy: the expression is evaluated as the result is read, after this
            // call has returned.
            return SequenceTool.toLazySequence(pexpr.expression.iterate(cleanContext));
        }
    }
}
