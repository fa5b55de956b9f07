package com.welromex.xslt3.instruct;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.IAccumulatorManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Holds the accumulators of a stylesheet and supplies the functions that read them,
 * accumulator-before($name) and accumulator-after($name). The function library is part of the
 * stylesheet's function library from the start of compilation; the accumulators are added as
 * their declarations are indexed, and are looked up by name when a function is called.
 */

public class AccumulatorManagerPE implements IAccumulatorManager {

    private Map<StructuredQName, Accumulator> accumulators = new LinkedHashMap<StructuredQName, Accumulator>();
    private IntegratedFunctionLibrary functionLibrary;

    public AccumulatorManagerPE() {
        functionLibrary = new IntegratedFunctionLibrary();
        functionLibrary.registerFunction(new AccumulatorFn(this, false));
        functionLibrary.registerFunction(new AccumulatorFn(this, true));
    }

    public FunctionLibrary getAccumulatorFunctionLibrary() {
        return functionLibrary;
    }

    /**
     * Register an accumulator
     * @param accumulator the accumulator; it replaces any earlier one of the same name
     */

    public void addAccumulator(Accumulator accumulator) {
        accumulators.put(accumulator.getAccumulatorName(), accumulator);
    }

    /**
     * Get the accumulator with a given name
     * @param name the name
     * @return the accumulator, or null if there is none of that name
     */

    public Accumulator getAccumulator(StructuredQName name) {
        return accumulators.get(name);
    }

    public Collection<Accumulator> getAccumulators() {
        return accumulators.values();
    }

    /**
     * Get the value of an accumulator for a node. Here the node is in an ordinary tree; a
     * subclass may read the values of streamed nodes.
     * @param accumulator the accumulator
     * @param node the node
     * @param after true for the value after the descendants of the node, false for the value before
     * @param context the dynamic context
     * @return the value of the accumulator
     * @throws XPathException if evaluation fails
     */

    public Sequence getAccumulatorValue(Accumulator accumulator, NodeInfo node, boolean after, XPathContext context)
            throws XPathException {
        return accumulator.getValue(node, after, context);
    }

    /**
     * The functions accumulator-before and accumulator-after. The argument is the lexical QName of
     * the accumulator, resolved against the namespaces in scope where the call appears.
     */

    private static class AccumulatorFn extends ExtensionFunctionDefinition {

        private AccumulatorManagerPE manager;
        private boolean after;
        private StructuredQName functionName;

        public AccumulatorFn(AccumulatorManagerPE manager, boolean after) {
            this.manager = manager;
            this.after = after;
            functionName = new StructuredQName("", NamespaceConstant.FN,
                    after ? "accumulator-after" : "accumulator-before");
        }

        @Override
        public StructuredQName getFunctionQName() {
            return functionName;
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            return new SequenceType[]{SequenceType.SINGLE_STRING};
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            return SequenceType.ANY_SEQUENCE;
        }

        @Override
        public boolean dependsOnFocus() {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new AccumulatorCall(this);
        }
    }

    /**
     * A call of accumulator-before or accumulator-after, holding the namespaces of its place in
     * the stylesheet.
     */

    private static class AccumulatorCall extends ExtensionFunctionCall {

        private AccumulatorFn function;
        private NamespaceResolver resolver;

        public AccumulatorCall(AccumulatorFn function) {
            this.function = function;
        }

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) {
            resolver = new SavedNamespaceContext(context.getNamespaceResolver());
        }

        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((AccumulatorCall) destination).resolver = resolver;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String lexicalName = arguments[0].head().getStringValue();
            StructuredQName name = StructuredQName.fromLexicalQName(lexicalName, false, true,
                    context.getConfiguration().getNameChecker(), resolver);
            Accumulator accumulator = function.manager.getAccumulator(name);
            if (accumulator == null) {
                XPathException err = new XPathException("Unknown accumulator " + lexicalName, "XTDE3340");
                err.setXPathContext(context);
                throw err;
            }
            Item item = context.getContextItem();
            if (!(item instanceof NodeInfo)) {
                XPathException err = new XPathException(function.functionName.getLocalPart() +
                        "() requires the context item to be a node",
                        item == null ? "XPDY0002" : "XPTY0004");
                err.setXPathContext(context);
                throw err;
            }
            return function.manager.getAccumulatorValue(accumulator, (NodeInfo) item, function.after, context);
        }
    }
}
