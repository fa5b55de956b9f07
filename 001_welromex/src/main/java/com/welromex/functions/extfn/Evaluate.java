package com.welromex.functions.extfn;

import java.io.Serializable;
import java.util.Iterator;

import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.InstructionDetails;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * Implement the saxon:evaluate() extension function.
 */
public class Evaluate extends ExtensionFunctionDefinition {

    /**
     * The name of this extension function.
     */

    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "evaluate");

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
     * @return the value 10
     */

    public int getMaximumNumberOfArguments() {
        return 10;
    }

    /**
     * Specify the types of the arguments.
     */

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The first argument must be exactly one string, the expression text. The second may be any
     * sequence.
     */
    private final static SequenceType[] argumentTypes =
            new SequenceType[]{
                    SequenceType.SINGLE_STRING,
                    SequenceType.ANY_SEQUENCE,
            };

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Returns true because call() passes the caller's current iterator to the evaluated expression
     * as its focus.
     */
    public boolean dependsOnFocus() {
        return true;
    }


   /**
     * Create the object used to make calls on this function
     *
     * @return the function call object
     */

    public ExtensionFunctionCall makeCallExpression() {
        EvaluateCall call = new EvaluateCall();
        call.setDefinition(this, null);
        return call;
    }

    /**
     * The static context and location details are built once, at compile time. The expression text
     * is compiled afresh on every call(), because it is only known at run time.
     */
    protected static class EvaluateCall extends ExtensionFunctionCall {

        /**
         * Both fields stay null until supplyStaticContext runs, or until copyLocalData fills them.
         */
        DedicatedStaticContext staticContext;
        InstructionDetails details;

         public void supplyStaticContext(StaticContext env,
                       int locationId,
                       Expression[] arguments) throws XPathException {

             Executable exec = obtainExecutable(env);

             // Check that calling saxon:evaluate is licensed
             env.getConfiguration().checkLicensedFeature(8,
                     "saxon:evaluate");

            // This guard means a second call to supplyStaticContext, or a call on a copy filled by
            // copyLocalData, keeps the existing objects. The license check above still runs each
            // time.
            if (staticContext == null) {  // not repeated once the static context has been set up

                NamespaceResolver nsContext = env.getNamespaceResolver();
                staticContext = new DedicatedStaticContext(env.getConfiguration());
                staticContext.setExecutable(exec);
                staticContext.setBaseURI(env.getBaseURI());
                staticContext.setImportedSchemaNamespaces(env.getImportedSchemaNamespaces());
                staticContext.setDefaultFunctionNamespace(env.getDefaultFunctionNamespace());
                staticContext.setDefaultElementNamespace(env.getDefaultElementNamespace());
                staticContext.setFunctionLibrary(exec.getFunctionLibrary());

                // Copy all namespaces from the calling static context into the XPath static context,
                // except for the default namespace (xmlns="...").
                Iterator iter = nsContext.iteratePrefixes();
                // The empty prefix is skipped, so the caller's xmlns declaration does not become a
                // prefix binding here. Unprefixed element names get the default element namespace
                // set above instead.
                while (iter.hasNext()) {
                    String prefix = (String) iter.next();
                    if (!("".equals(prefix))) {
                        String uri = nsContext.getURIForPrefix(prefix, true);
                        staticContext.declareNamespace(prefix, uri);
                    }
                }

                // call() sets these details as the origin of its clean context. The evaluation is
                // then attributed to this call's system ID and line number.
                details = new InstructionDetails();
                details.setConstructType(2051);
                details.setSystemId(env.getLocationMap().getSystemId(locationId));
                details.setLineNumber(env.getLocationMap().getLineNumber(locationId));
            }
        }

        /**
         * Get the executable, which acts as the container for the compiled expression
         * @return  the Executable, if possible; or an empty Executable if not.
         */

        protected Executable obtainExecutable(StaticContext env) {
            // The order of preference is the container's executable, then one held by the static
            // context, then a fresh Executable for the configuration.
            Executable exec = null;
            if (getContainer() != null) {
                // Use the executable of the containing expression, if there is one
                exec = getContainer().getExecutable();
            }
            if (exec == null) {
                // Otherwise take it from the static context, or create a new one
                if (env instanceof Container) {
                    exec = ((Container) env).getExecutable();
                } else if (env instanceof ExpressionContext) {
                    exec = ((ExpressionContext) env).getExecutable();
                } else {
                    exec = new Executable(env.getConfiguration());
                }
            }
            return exec;
        }

        /**
         * Copies share the same static context and details objects. Since staticContext is then
         * non-null, the set-up block in supplyStaticContext is skipped on the copy.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((EvaluateCall)destination).staticContext = staticContext;
            ((EvaluateCall)destination).details = details;
        }

        /**
         * Compile the expression supplied as the first argument, the XPath expression itself
         * @param exprText the XPath expression text to be compiled
         * @param namespaceOrigin element whose in-scope namespaces
         * are to apply to the expression, or null if there are none.
         * @param functionName name of the extension function, used to construct error messages
         * @param context XPath expression context
         * @return the compiled xpath expression wrapped in a PreparedExpression object
         * @throws XPathException if XPath syntax or static semantic errors are detected
         */

        protected PreparedExpression prepareExpression(String exprText, NodeInfo namespaceOrigin,
                                                       String functionName, XPathContext context)
                throws XPathException {

            // Each compilation gets its own context built from the shared one. The p1..p9
            // declarations and the slot allocation below are made on this new context.
            DedicatedStaticContext env = new DedicatedStaticContext(staticContext);
            Executable exec = staticContext.getExecutable();
            env.setExecutable(exec);
            env.setFunctionLibrary(exec.getFunctionLibrary());
            // With a null namespaceOrigin, the namespaces taken in supplyStaticContext apply.
            // Otherwise the element's namespaces are set on the context.
            if (namespaceOrigin != null) {
                env.setNamespaces(namespaceOrigin);
            }
            env.setAllowUndeclaredVariables(true);


            PreparedExpression pexpr = new PreparedExpression();
            pexpr.expStaticContext = env;
            // The array has ten entries, but only indices 0..8 are filled, with $p1..$p9. Index
            // i-1 holds $pi, which call() binds from arguments[i]. For example, arguments[2]
            // supplies $p2 through variables[1].
            pexpr.variables = new XPathVariable[10];
            for (int i = 1; i < 10; i++) {
                pexpr.variables[i - 1] = env.declareVariable("", "p" + i);
            }

            Expression expr;
            try {
                // Static errors are rethrown with the function name prefixed and the original
                // error code kept. They are tied to the caller's dynamic context.
                expr = ExpressionTool.make(exprText, env, env,
                        0, 0, 1, null);
            } catch (XPathException e) {
                XPathException err = new XPathException("Static error in XPath expression supplied to " + functionName + ": " + e.getMessage().trim());
                err.setErrorCodeQName(e.getErrorCodeQName());
                err.setXPathContext(context);
                throw err;
            }

            // Any item type is accepted as the context item, because at run time the focus is
            // whatever the caller had.
            ItemType contextItemType = Type.ITEM_TYPE;

            ExpressionVisitor visitor = ExpressionVisitor.make(env, expr.getExecutable());
            visitor.setExecutable(env.getExecutable());
            // Resolve calls to current(), then type-check the expression
            expr = ExpressionTool.resolveCallsToCurrentFunction(expr, env.getConfiguration());
            expr = visitor.typeCheck(expr, new ExpressionVisitor.ContextItemType(contextItemType, true));

            // Slots are allocated after type-checking, starting from the number of variables
            // already in the map, which includes p1..p9.
            pexpr.stackFrameMap = env.getStackFrameMap();
            ExpressionTool.allocateSlots(expr, pexpr.stackFrameMap.getNumberOfVariables(), pexpr.stackFrameMap);

            pexpr.expression = expr;

            expr.setContainer(env);


            return pexpr;
        }

        /**
         * Call the function: compile the supplied expression and evaluate it.
         * @param context   The XPath dynamic evaluation context
         * @param arguments The actual arguments to be supplied
         * @return the result of the function
         *
         * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs during the evaluation of the expression
         */

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            // The expression runs in a new clean context. Its origin, stack frame, variables and
            // focus are all set below.
            XPathContextMajor cleanContext = context.newCleanContext();
            // Only the first item is read; the declared argument type requires exactly one string.
            String exprText = arguments[0].head().getStringValue();
            PreparedExpression pexpr = prepareExpression(exprText, null, "saxon:evaluate", cleanContext);

            // Set the dynamic context for evaluating the expression

            cleanContext.setOrigin(details);
            // The frame must be open before setLocalVariable, because the slot numbers come from
            // pexpr.stackFrameMap.
            cleanContext.openStackFrame(pexpr.stackFrameMap);


            // Set the value of the external variables

            for (int i = 1; i < arguments.length; i++) {
                // Each extra argument is turned into a SequenceExtent before being stored in its
                // variable's slot.
                int slot = pexpr.variables[i - 1].getLocalSlotNumber();
                cleanContext.setLocalVariable(slot, SequenceExtent.makeSequenceExtent(arguments[i].iterate()));
            }

            // Set the focus

            cleanContext.setCurrentIterator(context.getCurrentIterator());

            // Evaluate the expression and make the result lazy.

            return SequenceTool.toLazySequence(pexpr.expression.iterate(cleanContext));
        }
    }

    /**
     * This is the result of prepareExpression. saxon:expression returns it wrapped in an
     * ObjectValue, so it travels through XPath as one external object.
     */
    public static class PreparedExpression implements Serializable {
        public IndependentContext expStaticContext;
        public Expression expression;
        public XPathVariable[] variables;
        public SlotManager stackFrameMap;
    }

}
