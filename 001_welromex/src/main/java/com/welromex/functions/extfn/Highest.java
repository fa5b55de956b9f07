package com.welromex.functions.extfn;

import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;

/**
 * Implements saxon:highest($seq, $f?): the items of the sequence for which $f (by default fn:data)
 * gives the highest key, in input order.
 */
public class Highest extends GeneralFilterFunction {

    /**
     * Only the name and the call are defined here. The arity and types are inherited from
     * GeneralFilterFunction.
     */
    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "highest");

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
     * Create a call on this function. The call is shared with saxon:lowest(), which it tells apart
     * by the definition.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new HighestOrLowest();
    }
}
