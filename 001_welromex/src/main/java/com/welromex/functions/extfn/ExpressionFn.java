package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implement the saxon:expression() extension function, which compiles an XPath expression
 * and returns it wrapped as an external object.
 *
 */
public class ExpressionFn extends Evaluate {

    /**
     * getResultType needs the configuration to build the ExternalObjectType for
     * PreparedExpression.
     */
    Configuration config;

    public ExpressionFn(Configuration config) {
        this.config = config;
    }

    /**
     * The name of this extension function.
     */

    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "expression");

    /**
     * Identify the extension function to the function binding mechanism.
     */

    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments
     *
     * @return the value 1
     */

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments
     *
     * @return the value 2
     */

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Specify the types of the arguments.
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private final static SequenceType[] argumentTypes =
            new SequenceType[]{
                    SequenceType.SINGLE_STRING,
                    SequenceType.SINGLE_ELEMENT_NODE,
            };

    /**
     * The result is one external object wrapping PreparedExpression, rather than an XPath value.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        @SuppressWarnings({"unchecked"})
        ItemType preparedExpressionType =
                new ExternalObjectType(PreparedExpression.class, config);
        return SequenceType.makeSequenceType(
                preparedExpressionType, StaticProperty.EXACTLY_ONE);
    }

    /**
     * Create the object used to make calls on this function
     *
     * @return the function call object
     */

    public ExtensionFunctionCall makeCallExpression() {
        return new ExpressionFnCall();
    }

    /**
     * supplyStaticContext and prepareExpression are inherited from EvaluateCall, so $p1..$p9 are
     * declared as for saxon:evaluate. The compiled expression is returned, not evaluated.
     */
    private static class ExpressionFnCall extends EvaluateCall {

        /**
         * Call the function: compile the supplied expression and return it wrapped in an ObjectValue.
         * @param context   The XPath dynamic evaluation context
         * @param arguments The actual arguments to be supplied
         * @return the result of the function
         *
         * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs during the evaluation of the expression
         */

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            // No evaluation happens here. The clean context is only attached to any static error
            // raised while compiling.
            XPathContextMajor cleanContext = context.newCleanContext();
            String exprText = arguments[0].head().getStringValue();

            // Without the second argument, the namespaces taken from the caller's static context
            // apply.
            NodeInfo namespaceOrigin = null;
            if (arguments.length > 1) {
                namespaceOrigin = (NodeInfo)arguments[1].head();
            }

            PreparedExpression pexpr = prepareExpression(
                    exprText, namespaceOrigin, "saxon:expression", cleanContext);

            return new ObjectValue(pexpr);
        }
    }
}
