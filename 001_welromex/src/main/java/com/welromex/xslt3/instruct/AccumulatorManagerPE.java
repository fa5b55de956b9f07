package com.welromex.xslt3.instruct;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.IAccumulatorManager;
import net.sf.saxon.trans.XPathException;

/**
 * Holds the accumulators of a stylesheet, made for each stylesheet compiled for XSLT 3.0. The
 * accumulators are added as their declarations are validated, and the functions accumulator-before
 * and accumulator-after look them up by name when they are called.
 */

public class AccumulatorManagerPE implements IAccumulatorManager {

    /**
     * Insertion-ordered, so getAccumulators() returns accumulators in the order they were first
     * added. A later one of the same name takes the earlier one's position.
     */
    private Map<StructuredQName, Accumulator> accumulators = new LinkedHashMap<StructuredQName, Accumulator>();
    private FunctionLibraryList functionLibrary = new FunctionLibraryList();

    public AccumulatorManagerPE() {
        // Every manager makes sure the two functions are in the standard table. register() does
        // the work only on its first call.
        AccumulatorFn.register();
    }

    /**
     * The functions that read accumulators, accumulator-before and accumulator-after, are in the
     * standard function namespace, which the stylesheet's list of libraries resolves before this
     * one; they are entered in the table of standard functions (see {@link AccumulatorFn}), and
     * this library holds no further functions.
     */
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
        // A live view of the map: later additions show through it, and removing from it removes
        // the accumulator.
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
        // The plain case reads the value from the accumulator itself. This is the hook a subclass
        // overrides for streamed nodes.
        return accumulator.getValue(node, after, context);
    }
}
