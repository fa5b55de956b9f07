package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * The function saxon:call($f, $arg1, $arg2, ...), a dynamic function call: it calls the function
 * item $f with the remaining arguments. The XPath 3.0 syntax $f(a, b) is compiled into a call on
 * this function.
 */
public class DynamicFunctionCallDefinition extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("saxon", NamespaceConstant.SAXON, "call");

    /**
     * The target is one function item; each further argument may be any sequence
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
            AnyFunctionType.SINGLE_FUNCTION, SequenceType.ANY_SEQUENCE
    };

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        SequenceType target = suppliedArgumentTypes.length == 0 ? null : suppliedArgumentTypes[0];
        if (target != null && target.getPrimaryType() instanceof SpecificFunctionType) {
            // the result type of a function with a known signature
            return ((SpecificFunctionType) target.getPrimaryType()).getResultType();
        }
        return SequenceType.ANY_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new DynamicFunctionCall();
    }

    private static class DynamicFunctionCall extends ExtensionFunctionCall {

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Item target = arguments[0].head();
            if (!(target instanceof FunctionItem)) {
                throw new XPathException("The target of a dynamic function call must be a function item", "XPTY0004");
            }
            FunctionItem f = (FunctionItem) target;
            Sequence[] args = new Sequence[arguments.length - 1];
            System.arraycopy(arguments, 1, args, 0, args.length);
            if (args.length != f.getArity()) {
                String name = f.getFunctionName() == null ? "The function" :
                        "Function " + f.getFunctionName().getDisplayName();
                throw new XPathException(name + " has arity " + f.getArity() + " but the dynamic call supplies " +
                        args.length + " argument" + (args.length == 1 ? "" : "s"), "XPTY0004");
            }
            return f.call(context, args);
        }
    }
}
