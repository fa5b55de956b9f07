/*
 * Defines saxon:ref, which takes any sequence and returns it as a single item by wrapping it in an
 * ObjectValue, so a whole sequence can be held or passed where only one item is allowed.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:ref() extension function.
 */
public class Ref extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "ref");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfArguments() {
        return 1;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.ANY_SEQUENCE
    };

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // A single item is always returned, even for an empty argument, which becomes a wrapped
        // empty sequence.
        return SequenceType.SINGLE_ITEM;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new RefCall();
    }

    private static class RefCall extends ExtensionFunctionCall {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The argument is first read fully into a SequenceExtent, so the wrapped value does
            // not depend on the caller's iterator.
            Sequence value = SequenceExtent.makeSequenceExtent(arguments[0].iterate());
            return new ObjectValue(value);
        }
    }
}
