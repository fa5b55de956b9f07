package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function available-environment-variables(): the names of the environment
 * variables of the process.
 */
public class AvailableEnvironmentVariables extends SystemFunctionCall {

    /**
     * Not evaluated at compile time: the result belongs to the run
     */
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * Both iterate() and call() go through names(), so both evaluation paths give the same names.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return names().iterate();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return names();
    }

    /**
     * The environment is read again on every call. The order of the names is that of the map's key
     * set, and an empty environment gives the empty sequence.
     */
    private static SequenceExtent names() {
        List<StringValue> names = new ArrayList<StringValue>();
        for (String name : System.getenv().keySet()) {
            names.add(new StringValue(name));
        }
        return new SequenceExtent(names);
    }
}
