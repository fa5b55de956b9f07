package com.welromex.functions.extfn;

import com.welromex.functions.map.ImmutableMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AtomizingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.SingletonItem;

/**
 * Implement the saxon:index() function. The implementation builds an index that associates keys with items.
 * The keys are atomic values obtained by evaluating the supplied function against each item in the input
 * and atomizing the result. If there is more than one such key in a given item, then the item appears
 * more than once in the index.
 */

public class Index extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "index");

    /**
     * Get the name of the function, as a QName
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Declare the minimum number of arguments allowed.
     *
     * @return the minimum number of arguments required
     */
    @Override
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    /**
     * Declare the maximum number of arguments allowed.
     *
     * @return the maximum number of arguments allowed
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 3;
    }

    /**
     * Declare the types of the arguments allowed. The types of arguments in positions corresponding to
     * optional arguments should be the type allowed when the argument is present.
     *
     * @return an array of SequenceTypes
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_STRING};
    }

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
        return SequenceType.SINGLE_ITEM;
    }

    /**
     * Create a call on this function. This method is called at compile time.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new IndexCall();
    }


    private static class IndexCall extends ExtensionFunctionCall {
        
        private String baseURI;
        /**
         * Null when the collation is not known statically.
         */
        private StringCollator stringCollator;
        private String collationName;

        /**
         * Save the base URI and, where it is known statically, the collation
         *
         * @param env        the static context
         * @param locationId the location of the call
         * @param arguments  the supplied arguments to the function call
         */
        @Override
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            this.baseURI = env.getBaseURI();
            // With two arguments the default collation is used. A literal third argument is
            // resolved now. Otherwise stringCollator stays null and the collation is resolved at
            // call time.
            if (arguments.length == 2) {
                collationName = env.getDefaultCollationName();
                stringCollator = env.getCollation(collationName);
            } else if (arguments[2] instanceof Literal) {
                collationName = getCollationName(((Literal) arguments[2]).getValue().getStringValue());
                stringCollator = env.getCollation(collationName);
            }
        }

        /**
         * Check the license before rewriting the function call
         */
        @Override
        public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
            // The license is checked when the call is rewritten, not in supplyStaticContext.
            context.getConfiguration().checkLicensedFeature(8, "saxon:index");
            return super.rewrite(context, arguments);
        }


        /**
         * Copy local data from the original function call expression to the optimized expression
         *
         * @param destination the expression returned as a result of the optimization
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((IndexCall) destination).baseURI = baseURI;
            ((IndexCall) destination).stringCollator = stringCollator;
            ((IndexCall) destination).collationName = collationName;
        }

        /**
         * Call the extension function.
         *
         * @param context The XPath dynamic evaluation context
         * @param arguments The values of the arguments passed to the extension function.
         *                  Generally, it is advisable (though not essential) to call the argument evaluate() methods
         *                  lazily only when the value of the argument is actually required. Note that the types of the
         *                  arguments will have been checked statically.
         * @return the result returned by the extension function.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments)
                throws XPathException {

            StringCollator collator = stringCollator;
            String name = collationName;
            if (collator == null && arguments.length > 2) {
                name = getCollationName(arguments[2].head().getStringValue());
                collator = context.getCollation(name);
            }
            // Any collator other than the codepoint fallback must support collation keys on this
            // platform, or the call fails.
            if (collator != null) {
                Platform platform = Configuration.getPlatform();
                if (!platform.canReturnCollationKeys(collator)) {
                    throw new XPathException("Collation used for saxon:index() must support generation of collation keys");
                }
            } else {
                // With no collation from any source, codepoint comparison is used.
                name = NamespaceConstant.CODEPOINT_COLLATION_URI;
                collator = CodepointCollator.getInstance();
            }

            Item arg1 = arguments[1].head();
            // A prepared expression wrapped as an object value gets its own message, distinct from
            // the general function-item check below.
            if (arg1 instanceof ObjectValue && ((ObjectValue) arg1).getObject() instanceof Evaluate.PreparedExpression) {
                throw new XPathException("The function saxon:index() has changed to expect a function as its second argument");
            }

            if (!(arg1 instanceof FunctionItem)) {
                XPathException err = new XPathException("Second argument of saxon:index must be a function item");
                err.setXPathContext(context);
                throw err;
            }
            
            FunctionItem function = (FunctionItem) arg1;

            ImmutableMap imap = new ImmutableMap(name, collator);

            // For each item in the first argument find the value $fn($item)


            Sequence[] functionArgs = new Sequence[1];
            SequenceIterator<? extends Item> iter = arguments[0].iterate();
            Item next;
            while ((next = iter.next()) != null) {
                functionArgs[0] = next;
                Sequence keys = function.call(context, functionArgs);
                SequenceIterator<AtomicValue> keyIterator =
                        new AtomizingIterator(keys.iterate());
                AtomicValue key;
                // Every atomized key adds the item, so an item whose function result has several
                // keys appears under each of them. If the same key occurs twice in one result, the
                // item is added twice.
                while ((key = keyIterator.next()) != null) {
                    // Values grow in three stages. The first item is stored alone, the second
                    // turns the entry into a two-member Chain, and later items are appended to
                    // that Chain in place. For example, items A, B and C with key "x" end up as
                    // Chain(A, B, C).
                    Sequence existingVal = imap.get(key, context);
                    if (existingVal == null) {
                        imap.inSituPut(key, next, context);
                    } else if (existingVal instanceof Chain) {
                        ((Chain) existingVal).append(next);
                    } else {
                        List<GroundedValue> list = new ArrayList<GroundedValue>();
                        list.add(SequenceTool.toGroundedValue(existingVal));
                        // Items that are not already grounded values are wrapped so the Chain
                        // holds only grounded values.
                        list.add(next instanceof GroundedValue ? (GroundedValue) next : new SingletonItem(next));
                        imap.inSituPut(key, new Chain(list), context);
                    }
                }

            }
            
            return imap;

        }

        /**
         * Relative collation names are resolved against the static base URI. An unknown base
         * raises static error XPST0001, and a name that is not a valid URI raises FOCH0002.
         */
        private String getCollationName(String in) throws XPathException {
            try {
                URI collationURI = new URI(in);
                if (!collationURI.isAbsolute()) {
                    if (baseURI == null) {
                        XPathException err = new XPathException("The collation name is a relative URI, but the base URI is unknown");
                        err.setErrorCode("XPST0001");
                        err.setIsStaticError(true);
                        throw err;
                    }
                    URI base = new URI(baseURI);
                    collationURI = base.resolve(collationURI);
                }
                return collationURI.toString();
            } catch (URISyntaxException e) {
                XPathException err = new XPathException("Collation name '" + in + "' is not a valid URI");
                err.setErrorCode("FOCH0002");
                throw err;
            }
        }

    }

}
