package com.welromex.functions.extfn;

import com.welromex.functions.hof.FunctionLookup;
import com.welromex.functions.hof.SpecificFunctionType;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Abstract superclass for functions such as lowest(), highest() and leading(),
 * which are alike in having an optional second argument that is a function item. If the function is omitted from the call,
 * it is replaced by the fn:data() function, which atomizes its argument.
 */

public abstract class GeneralFilterFunction extends ExtensionFunctionDefinition {

    /**
     * Declare the minimum number of arguments allowed.
     *
     * @return the minimum number of arguments required
     */
    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Declare the maximum number of arguments allowed.
     *
     * @return the maximum number of arguments allowed
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Declare the types of the arguments allowed. The types of arguments in positions corresponding to
     * optional arguments should be the type allowed when the argument is present.
     *
     * @return an array of SequenceTypes
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * Shared static array returned as is by getArgumentTypes, so callers must not modify it. The
     * second argument must be exactly one function that takes one item and returns exactly one
     * atomic value.
     */
    private final static SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.ANY_SEQUENCE,
            SequenceType.makeSequenceType(
                    new SpecificFunctionType(new SequenceType[]{
                            SequenceType.SINGLE_ITEM
                    }, SequenceType.SINGLE_ATOMIC), StaticProperty.EXACTLY_ONE
            )};

    /**
     * Declare the type of the result.
     *
     * @param suppliedArgumentTypes the static types of the arguments that will be supplied to the
     *                              call, as declared. These may be more specific than the declared types
     *                              of the arguments in the function signature.
     * @return the declared result type
     */

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // The result consists of items taken from the first argument, so the supplied type of that
        // argument is returned unchanged.
        return suppliedArgumentTypes[0];
    }

    /**
     * Abstract superclass for the ExtensionFunctionCall object
     */

    public static abstract class GeneralFilterFunctionCall extends ExtensionFunctionCall {

        /**
         * A collation name only; it is resolved against the dynamic context at call time.
         */
        protected String defaultCollation;
        protected FunctionItem atomizer;

        /**
         * Save the static context information needed when the function is called
         *
         * @param env        the static context
         * @param locationId the location of the call in the stylesheet
         * @param arguments  the supplied arguments to the function call
         * @throws net.sf.saxon.trans.XPathException if the required license feature is not available
         */
        @Override
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            Configuration config = env.getConfiguration();
            // The license check runs at compile time, before any context is saved, and throws if
            // the feature is unavailable.
            config.checkLicensedFeature(8, getDefinition().getFunctionQName().getDisplayName());
            defaultCollation = env.getDefaultCollationName();
            // The atomizer is built only for one-argument calls; with two arguments it stays null
            // and the call uses the supplied function instead.
            if (arguments.length == 1) {
                // create an atomizer function in case we need it
                FunctionLibrary lib = env.getFunctionLibrary();
                atomizer = FunctionLookup.getFunctionItem(lib, new StructuredQName("fn", NamespaceConstant.FN, "data"), 1, env);
            }
        }


        /**
         * Both fields must be carried over, or the rewritten call would lose the collation and the
         * atomizer. The destination must be a GeneralFilterFunctionCall.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((GeneralFilterFunctionCall) destination).defaultCollation = defaultCollation;
            ((GeneralFilterFunctionCall) destination).atomizer = atomizer;
        }

    }

}
