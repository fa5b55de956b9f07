package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.InstructionDetails;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * Implement the saxon:evaluate-node() extension function. The string value of the supplied node is
 * evaluated as an XPath expression, using the node's namespaces and base URI, with the node as the
 * context item.
 *
 */
public class EvaluateNode extends Evaluate {

    /**
     * The name of this extension function.
     */

    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "evaluate-node");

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
     * @return the value 1
     */

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Specify the types of the arguments.
     */

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_NODE};
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create the object used to make calls on this function
     *
     * @return the function call object
     */

    public ExtensionFunctionCall makeCallExpression() {
        EvaluateNodeCall call = new EvaluateNodeCall();
        call.setDefinition(this, null);
        return call;
    }

    /**
     * There is a single node argument and no $pN variables. Namespaces and base URI come from the
     * node at run time, not from the caller's static context.
     */
    private static class EvaluateNodeCall extends EvaluateCall {

        public void supplyStaticContext(StaticContext env,
                                        int locationId,
                                        Expression[] arguments) throws XPathException {

            Executable exec = obtainExecutable(env);

            // Check that calling saxon:evaluate-node is licensed
            env.getConfiguration().checkLicensedFeature(8,
                                                        "saxon:evaluate-node");

            // Only the executable and function library come from the caller. prepareExpression
            // takes the namespaces and base URI from each node.
            if (staticContext == null) {  // not repeated once the static context has been set up

                staticContext = new DedicatedStaticContext(env.getConfiguration());
                staticContext.setExecutable(exec);
                staticContext.setFunctionLibrary(exec.getFunctionLibrary());

                details = new InstructionDetails();
                details.setConstructType(2051);
                details.setSystemId(env.getLocationMap().getSystemId(locationId));
                details.setLineNumber(env.getLocationMap().getLineNumber(locationId));
            }
        }

        /**
         * Compile the string value of the supplied node as an XPath expression
         * @param node the node whose string value is the expression text
         * @param functionName name of the extension function, used to construct error messages
         * @param context XPath expression context
         * @return the compiled xpath expression wrapped in a PreparedExpression object
         * @throws XPathException if XPath syntax or static semantic errors are detected
         */

        protected PreparedExpression prepareExpression(NodeInfo node, String functionName, XPathContext context)
                throws XPathException {

            // A new context is needed per node, because the base URI and namespaces set below
            // differ from node to node.
            DedicatedStaticContext env = new DedicatedStaticContext(staticContext);
            Executable exec = env.getExecutable();

            PreparedExpression pexpr = new PreparedExpression();
            pexpr.expStaticContext = env;

            // Relative URIs in the expression resolve against the node's base URI, and its
            // prefixes use the node's in-scope namespaces.
            env.setBaseURI(node.getBaseURI());
            env.setFunctionLibrary(exec.getFunctionLibrary());
            env.setNamespaces(node);

            // The whole string value is the expression text. For example, an element <x>1+2</x>
            // yields "1+2", which evaluates to 3.
            String exprText = node.getStringValue();

            Expression expr;
            try {
                expr = ExpressionTool.make(exprText, env, env,
                        0, 0, 1, null);
                expr.setContainer(env);

            } catch (XPathException e) {
                XPathException err = new XPathException("Static error in XPath expression supplied to " + functionName + ": " + e.getMessage().trim());
                err.setXPathContext(context);
                throw err;
            }

            ItemType contextItemType = Type.ITEM_TYPE;

            ExpressionVisitor visitor = ExpressionVisitor.make(env, expr.getExecutable());
            visitor.setExecutable(env.getExecutable());
            // Type-check the expression
            expr = visitor.typeCheck(expr, new ExpressionVisitor.ContextItemType(contextItemType, true));

            // No variables are declared here, so slot allocation starts after whatever the map
            // already holds.
            pexpr.stackFrameMap = env.getStackFrameMap();
            ExpressionTool.allocateSlots(expr, pexpr.stackFrameMap.getNumberOfVariables(), pexpr.stackFrameMap);

            pexpr.expression = expr;

            // This attaches the type-checked expression, which typeCheck may have returned as a
            // different object from the one parsed.
            expr.setContainer(env);

            return pexpr;
        }

        /**
         * Call the function: compile the string value of the node and evaluate it with the node as context item.
         * @param context   The XPath dynamic evaluation context
         * @param arguments The actual arguments to be supplied
         * @return the result of the function
         *
         * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs during the evaluation of the expression
         */

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            XPathContextMajor cleanContext = context.newCleanContext();
            // The argument type is a single node, so head() gives that node.
            NodeInfo node = (NodeInfo)arguments[0].head();
            PreparedExpression pexpr = prepareExpression(node, "saxon:evaluate-node", cleanContext);
            cleanContext.setOrigin(details);
            cleanContext.openStackFrame(pexpr.stackFrameMap);

            // Set the focus

            UnfailingIterator single = SingletonIterator.makeIterator(node);
            // The iterator is advanced once so that its current item is the node. That makes the
            // node the context item, at position 1.
            single.next();
            cleanContext.setCurrentIterator(single);

            // Evaluate the expression and make the result lazy.

            return SequenceTool.toLazySequence(pexpr.expression.iterate(cleanContext));
        }
    }


}
