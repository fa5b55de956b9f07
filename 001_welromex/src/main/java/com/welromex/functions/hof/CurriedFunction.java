package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * The result of a partial function application such as f(1, ?): an anonymous function whose
 * arguments fill the placeholder positions of the target function in order, the other positions
 * having the values bound when the partial application was evaluated.
 */
public class CurriedFunction extends CallableFunctionItem {

    private FunctionItem target;
    private Sequence[] boundValues;

    /**
     * Create the curried function
     * @param target the function being partially applied
     * @param boundValues one entry per argument of the target: the value bound to that argument, or
     * null for a placeholder
     * @throws XPathException (XPTY0004) if the number of entries is not the arity of the target
     */
    public CurriedFunction(FunctionItem target, Sequence[] boundValues) throws XPathException {
        // The curried function is anonymous and its arity is the number of placeholders, so f(1,
        // ?, 3) gives a function of arity 1. Its type is computed by getFunctionItemType() below,
        // not stored.
        super(null, countPlaceholders(target, boundValues), makeCallable(target, boundValues), null);
        this.target = target;
        this.boundValues = boundValues;
    }

    private static int countPlaceholders(FunctionItem target, Sequence[] boundValues) throws XPathException {
        // The count of entries must equal the target's arity. Because this runs inside the super()
        // call, a mismatch fails before the object is built.
        if (boundValues.length != target.getArity()) {
            String name = target.getFunctionName() == null ? "The function" :
                    "Function " + target.getFunctionName().getDisplayName();
            throw new XPathException(name + " has arity " + target.getArity() +
                    " but the partial application supplies " + boundValues.length + " arguments", "XPTY0004");
        }
        int holes = 0;
        for (Sequence s : boundValues) {
            if (s == null) {
                holes++;
            }
        }
        return holes;
    }

    private static Callable makeCallable(final FunctionItem target, final Sequence[] boundValues) {
        return new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The inherited call() has already checked that arguments.length equals the number
                // of placeholders, so next never runs past the end.
                Sequence[] full = new Sequence[boundValues.length];
                int next = 0;
                for (int i = 0; i < full.length; i++) {
                    // Placeholders are filled from the arguments left to right: bound values [1,
                    // null, 3] with arguments [x] give [1, x, 3].
                    full[i] = boundValues[i] == null ? arguments[next++] : boundValues[i];
                }
                return target.call(context, full);
            }
        };
    }

    /**
     * The type is that of the target with the bound argument positions left out
     */
    public FunctionItemType getFunctionItemType(TypeHierarchy th) {
        FunctionItemType baseType = target.getFunctionItemType(th);
        SequenceType[] baseArgs = baseType.getArgumentTypes();
        // If the target's argument types are unknown, the curried function's type is the general
        // function type.
        if (baseArgs == null) {
            return AnyFunctionType.getInstance();
        }
        List<SequenceType> args = new ArrayList<SequenceType>();
        for (int i = 0; i < boundValues.length; i++) {
            if (boundValues[i] == null) {
                args.add(baseArgs[i]);
            }
        }
        // The result type is that of the target; only the argument list shrinks.
        return new SpecificFunctionType(args.toArray(new SequenceType[args.size()]), baseType.getResultType());
    }
}
