package com.welromex.functions.hof;

import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * A function item obtained by function coercion: it has the signature of the required type,
 * converts the supplied arguments to that signature, calls the original function, and converts the
 * result to the required result type.
 */
public class CoercedFunction extends CallableFunctionItem {

    /**
     * The wrapper keeps the target's name and arity but has the required type as its signature, so
     * the inherited call() converts each argument to the required argument type before the target
     * receives it.
     */
    private CoercedFunction(FunctionItem target, SpecificFunctionType requiredType, RoleLocator role) {
        super(target.getFunctionName(), target.getArity(), makeCallable(target, requiredType, role), requiredType);
    }

    /**
     * Coerce a function item to a function type
     * @param suppliedFunction the function supplied
     * @param requiredType the type required
     * @param role the role of the supplied value, for diagnostics
     * @param visitor the type checking environment (supplies the configuration)
     * @return a function of the required type
     * @throws XPathException (XPTY0004) if the arity of the function is not that of the type
     */
    public static FunctionItem coerce(FunctionItem suppliedFunction, SpecificFunctionType requiredType,
                                      RoleLocator role, TypeCheckerEnvironment visitor) throws XPathException {
        // Coercion cannot add or remove arguments, so any arity difference is a type error
        // (XPTY0004).
        if (suppliedFunction.getArity() != requiredType.getArity()) {
            XPathException err = new XPathException("Required item type of " + role.getMessage() +
                    " is " + requiredType + "; supplied value has the wrong arity (" +
                    suppliedFunction.getArity() + ")", "XPTY0004");
            err.setIsTypeError(true);
            throw err;
        }
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        // The supplied type is tested against the required one. Only SAME_TYPE or SUBSUMES lets
        // the original be returned; every other relationship gets a wrapper, and conversion errors
        // then surface at call time.
        int rel = th.relationship(requiredType, suppliedFunction.getFunctionItemType(th));
        if (rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES) {
            // it already has a signature that is a subtype of the required one
            return suppliedFunction;
        }
        return new CoercedFunction(suppliedFunction, requiredType, role);
    }

    private static Callable makeCallable(final FunctionItem target, final SpecificFunctionType requiredType,
                                         final RoleLocator role) {
        return new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The arguments here have already been converted by the inherited call(), so the
                // target sees values of the required argument types.
                Sequence result = target.call(context, arguments);
                SequenceType resultType = requiredType.getResultType();
                // A result declared as item()* needs no conversion.
                if (resultType == SequenceType.ANY_SEQUENCE) {
                    return result;
                }
                // Result conversion errors are reported against the target's name, or an empty
                // name for an anonymous target.
                RoleLocator resultRole = new RoleLocator(RoleLocator.FUNCTION_RESULT,
                        target.getFunctionName() == null ? (Object) "" : target.getFunctionName(), 0);
                // the converted result is read here, so type errors are reported by the call; a
                // single item is returned as the item itself
                return SequenceTool.toGroundedValue(context.getConfiguration().getTypeHierarchy().applyFunctionConversionRules(
                        result, resultType, resultRole, null)).reduce();
            }
        };
    }
}
