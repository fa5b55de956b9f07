package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * Definition of the Saxon dereferencing extension function saxon:deref().
 * It returns the sequence wrapped earlier using saxon:ref
 */
public class Deref extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
        new StructuredQName("", "http://saxon.sf.net/", "deref");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments
     * @return 1
     */

    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments
     * @return 1
     */

    @Override
    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the argument types
     * @return item()
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{SequenceType.SINGLE_ITEM};

    /**
     * Get the result type
     * @return item()*
     */

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create an expression that calls this extension function
     * @return a call on the extension function
     */

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new DerefCall();
    }

    /**
     * Expression representing a call to this extension function
     */
    private static class DerefCall extends ExtensionFunctionCall {

        /**
         * Evaluate the function at run-time
         *
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments)
        throws XPathException {
            Item item = arguments[0].head();
            if (item == null) {
                // An empty argument yields an empty result rather than an error.
                return EmptySequence.getInstance();
            }
            // Only an ObjectValue wrapping a Sequence is accepted; any other item raises XPTY0004.
            if ((item instanceof ObjectValue && ((ObjectValue)item).getObject() instanceof Sequence)) {
                return (Sequence) ((ObjectValue)item).getObject();
            } else {
                throw new XPathException("Argument of saxon:deref() was not created using saxon:ref()", "XPTY0004");
            }
        }
    }

}
