package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

/**
 * Implements the XPath 3.0 function function-name($f): the name of the function, or the empty
 * sequence for an anonymous function.
 */
public class FunctionName extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        // A null from evaluateItem stands for the empty sequence, while call() needs an explicit
        // EmptySequence.
        return name((FunctionItem) argument[0].evaluateItem(context));
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        QNameValue name = name((FunctionItem) arguments[0].head());
        return name == null ? EmptySequence.getInstance() : name;
    }

    /**
     * A null name is read as an anonymous function. Otherwise the name is wrapped as an xs:QName
     * value.
     */
    private static QNameValue name(FunctionItem f) {
        StructuredQName name = f.getFunctionName();
        return name == null ? null : new QNameValue(name, BuiltInAtomicType.QNAME);
    }
}
