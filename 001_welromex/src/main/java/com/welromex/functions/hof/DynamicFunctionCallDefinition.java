package com.welromex.functions.hof;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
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
public class DynamicFunctionCallDefinition extends SimpleExtensionFunction {

    /**
     * The target is one function item; each further argument may be any sequence
     */
    public DynamicFunctionCallDefinition() {
        // The function takes at least one argument and any number more. The first must be a single
        // function item; the result may be any sequence.
        super(new StructuredQName("saxon", NamespaceConstant.SAXON, "call"), 1, Integer.MAX_VALUE,
                SequenceType.ANY_SEQUENCE,
                AnyFunctionType.SINGLE_FUNCTION, SequenceType.ANY_SEQUENCE);
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // The guard on an empty array avoids an index error when no argument types are supplied.
        SequenceType target = suppliedArgumentTypes.length == 0 ? null : suppliedArgumentTypes[0];
        // Only when the target's static type has a known signature can a narrower result type be
        // given; otherwise the result is item()*.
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
            // The declared type already requires one function item, but the run-time check gives a
            // clear XPTY0004 if something else arrives.
            Item target = arguments[0].head();
            if (!(target instanceof FunctionItem)) {
                throw new XPathException("The target of a dynamic function call must be a function item", "XPTY0004");
            }
            FunctionItem f = (FunctionItem) target;
            // The target is dropped from the argument list, so saxon:call($f, 1, 2) calls $f with
            // (1, 2).
            Sequence[] args = new Sequence[arguments.length - 1];
            System.arraycopy(arguments, 1, args, 0, args.length);
            // The arity is checked here so the message speaks of the dynamic call.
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
