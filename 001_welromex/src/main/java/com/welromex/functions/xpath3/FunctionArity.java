package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * Implements the XPath 3.0 function function-arity($f): the number of arguments the function takes.
 */
public class FunctionArity extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The cast relies on the argument being a function item. The result is an xs:integer, for
        // example 2 for a function of two parameters.
        return Int64Value.makeIntegerValue(((FunctionItem) argument[0].evaluateItem(context)).getArity());
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return Int64Value.makeIntegerValue(((FunctionItem) arguments[0].head()).getArity());
    }
}
