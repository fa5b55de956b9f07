package com.welromex.functions.extfn;

import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/**
 * Implements saxon:lowest($seq, $f?): the items of the sequence for which $f (by default fn:data)
 * gives the lowest key, in input order.
 */
public class Lowest extends GeneralFilterFunction {

    /**
     * Only the name and the call are defined here. The arity and types are inherited from
     * GeneralFilterFunction.
     */
    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "lowest");

    /**
     * Get the name of the function, as a QName
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Create a call on this function. HighestOrLowest reverses its comparison when its definition
     * is a Lowest.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }
}
