package com.welromex.functions.xpath3;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function environment-variable($name): the value of the environment
 * variable of the process, or the empty sequence if there is none.
 */
public class EnvironmentVariable extends SystemFunctionCall {

    /**
     * Not evaluated at compile time: the result belongs to the run
     */
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // A null from evaluateItem stands for the empty sequence, while call() must return
        // EmptySequence explicitly.
        return lookup(argument[0].evaluateItem(context).getStringValue());
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue value = lookup(arguments[0].head().getStringValue());
        return value == null ? EmptySequence.getInstance() : value;
    }

    /**
     * Null marks an unset variable. A variable that is set but has no characters still gives a
     * StringValue.
     */
    private static StringValue lookup(String name) {
        String value = System.getenv(name);
        return value == null ? null : new StringValue(value);
    }
}
