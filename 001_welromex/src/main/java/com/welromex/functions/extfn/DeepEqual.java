package com.welromex.functions.extfn;

import java.io.PrintStream;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements the saxon:deep-equal() extension function, which is a variant
 * of fn:deep-equal taking a string of flag letters that control the comparison.
 */
public class DeepEqual extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "deep-equal");

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments
     *
     * @return the minimum number of arguments: always 4
     */
    @Override
    public int getMinimumNumberOfArguments() {
        return 4;
    }

    /**
     * Get the maximum number of arguments
     *
     * @return the maximum number of arguments: always 4
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 4;
    }

    /**
     * Get the type of the arguments
     *
     * @return the type of the arguments: ({@code item()*}, {@code item()*},
     * {@code collation?}, {@code flags}).
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.ANY_SEQUENCE,
            SequenceType.ANY_SEQUENCE,
            SequenceType.OPTIONAL_STRING,
            SequenceType.SINGLE_STRING
    };

    /**
     * Get the return type
     *
     * @param suppliedArgTypes the types of the supplied arguments (not used)
     * @return {@link net.sf.saxon.value.SequenceType#SINGLE_BOOLEAN}
     */
    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgTypes) {
        return SequenceType.SINGLE_BOOLEAN;
    }

    /**
     * Create a call to this function
     *
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new DeepEqualCall();
    }

    /**
     * Expression representing a call to this extension function
     */

    private static class DeepEqualCall extends ExtensionFunctionCall {

        /**
         * Captured at compile time, because the default collation comes from the static context
         * and is not available at run time.
         */
        private String defaultCollation;

        /**
         * Supply static context information
         *
         * @param env        Contains static context information
         * @param locationId Identifies the location of the expression
         * @param arguments  Not used
         */

        @Override
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments)
                throws XPathException {
            defaultCollation = env.getDefaultCollationName();
        }

        /**
         * Carries the captured collation across when the call expression is copied; without this,
         * copies would have a null default collation.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((DeepEqualCall)destination).defaultCollation = defaultCollation;
        }

        /**
         * Evaluate the function at run-time
         *
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

            // The flags argument is a single string, and each flag character is tested
            // independently, so order and repetition of letters do not matter.
            String flags = arguments[3].head().getStringValue();

            // "!" dumps both arguments to the standard error output
            if (flags.indexOf('!') >= 0) {
                PrintStream err = context.getConfiguration().getStandardErrorOutput();
                Properties indent = new Properties();
                indent.setProperty(OutputKeys.METHOD, "xml");
                indent.setProperty(OutputKeys.INDENT, "yes");
                err.println("DeepEqual: first argument:");
                QueryResult.serialize(QueryResult.wrap(arguments[0].iterate(), context.getConfiguration()),
                        new StreamResult(err), indent);
                err.println("DeepEqual: second argument:");
                QueryResult.serialize(QueryResult.wrap(arguments[1].iterate(), context.getConfiguration()),
                        new StreamResult(err), indent);
            }

            // An empty collation argument falls back to the default collation captured at compile
            // time.
            Item collationValue = arguments[2].head();
            String collation;
            if (collationValue == null) {
                collation = defaultCollation;
            } else {
                collation = collationValue.getStringValue();
            }

            final GenericAtomicComparer comparer =
                        new GenericAtomicComparer(context.getCollation(collation), context);

            // Each flag letter sets one bit in the options passed to fn:deep-equal. Letters are
            // case-sensitive (for example, 'v' and 'w' are lower case), and unknown letters are
            // ignored. For example, "NC" gives INCLUDE_NAMESPACES | INCLUDE_COMMENTS.
            int options = 0;
            if (flags.indexOf('N') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.INCLUDE_NAMESPACES;
            }
            if (flags.indexOf('J') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.JOIN_ADJACENT_TEXT_NODES;
            }
            if (flags.indexOf('C') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.INCLUDE_COMMENTS;
            }
            if (flags.indexOf('P') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.INCLUDE_PROCESSING_INSTRUCTIONS;
            }
            if (flags.indexOf('F') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.INCLUDE_PREFIXES;
            }
            if (flags.indexOf('S') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.COMPARE_STRING_VALUES;
            }
            if (flags.indexOf('A') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.COMPARE_ANNOTATIONS;
            }
            if (flags.indexOf('I') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.COMPARE_ID_FLAGS;
            }
            if (flags.indexOf('v') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.EXCLUDE_VARIETY;
            }
            if (flags.indexOf('w') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.EXCLUDE_WHITESPACE_TEXT_NODES;
            }
            if (flags.indexOf('?') >= 0) {
                options |= net.sf.saxon.functions.DeepEqual.WARNING_IF_FALSE;
            }

            // The arguments are iterated again here because the "!" dump above already consumed
            // one iteration of each.
            boolean result = net.sf.saxon.functions.DeepEqual.deepEquals(
                    arguments[0].iterate(), arguments[1].iterate(),
                    comparer,
                    context,
                    options);
            return BooleanValue.get(result);
        }
    }
}
