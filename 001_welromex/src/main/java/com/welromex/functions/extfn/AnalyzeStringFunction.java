package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AnalyzeString;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Saxon extension function analyze-string(), in the Saxon namespace, which calls a supplied
 * function for each matching and each non-matching substring of the input.
 */
public class AnalyzeStringFunction extends ExtensionFunctionDefinition {

    /**
     * The prefix is empty and the namespace is the Saxon namespace, so calls are matched on that
     * namespace URI.
     */
    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "analyze-string");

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
     * @return the maximum number of arguments: always 5
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 5;
    }

    /**
     * Get the type of the arguments
     *
     * @return the type of the arguments: ({@code xs:string?}, {@code xs:string},
     * {@code item()}, {@code item()}, {@code xs:string}).
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The order matters: input, regex, match function, non-match function, flags. rewrite() reads
     * the arguments by these same indexes.
     */
    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.OPTIONAL_STRING,
            SequenceType.SINGLE_STRING,
            SequenceType.SINGLE_ITEM,
            SequenceType.SINGLE_ITEM,
            SequenceType.SINGLE_STRING};

    /**
     * Get the return type
     *
     * @param suppliedArgTypes the types of the supplied arguments (not used)
     * @return {@link net.sf.saxon.value.SequenceType#ANY_SEQUENCE}
     */
    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Create a call to this function, for compile-time evaluation
     *
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new AnalyzeStringFunctionCall();
    }

    /**
     * Expression representing a call to this extension function (at compile time)
     */

    private static class AnalyzeStringFunctionCall extends ExtensionFunctionCall {

        /**
         * Rewrite the function call at compile time
         *
         * @param env       the static context
         * @param arguments the arguments are set up as follows:
         *                  0. the input string
         *                  1. the regular expression
         *                  2. function(xs:string)item()* producing the output for each matching substring
         *                  3. function(xs:string)item() producing the output for each non-matching substring
         *                  4. a string of flags, as defined for the regex() functions
         * @return an expression that results in calling <code>saxon:call(matchFunction, .)</code> and
         * <code>saxon:call($nonMatchFunction</code>,.) for each substring
         * @throws XPathException if a static error is found
         */
        @Override
        public Expression rewrite(StaticContext env, Expression[] arguments) throws XPathException {

            // The license check runs when the call is rewritten, so a missing edition fails at
            // compile time, not at run time.
            env.getConfiguration().checkLicensedFeature(
                    Configuration.LicenseFeature.PROFESSIONAL_EDITION, "saxon:analyze-string");
            Expression select = arguments[0];
            Expression regex = arguments[1];

            Configuration config = env.getConfiguration();
            VendorFunctionLibrary lib = config.getVendorFunctionLibrary();
            // The match callback receives the current substring as the context item, followed by
            // the sequence of captured groups.
            Expression[] argsM = new Expression[]{
                    arguments[2],
                    new ContextItemExpression(),
                    new RegexGroupSequence()};
            Expression matching = lib.makeSaxonFunction("call", argsM, env, getContainer());
            // The non-match callback receives only the substring; there are no groups to pass.
            Expression[] argsN = new Expression[]{
                    arguments[3],
                    new ContextItemExpression()};
            Expression nonMatching = lib.makeSaxonFunction("call", argsN, env, getContainer());

            // When the flags argument is omitted, it is treated as an empty flags string.
            Expression flags = (arguments.length == 5) ? arguments[4] : new StringLiteral(StringValue.EMPTY_STRING);
            RegularExpression pattern = null;
            // The pattern is compiled ahead of time only when both the regex and the flags are
            // literal strings. Otherwise pattern stays null and is left to AnalyzeString.
            if (regex instanceof StringLiteral && flags instanceof StringLiteral) {
                String flagstr = ((StringLiteral)flags).getStringValue();
                String regexstr = ((StringLiteral)regex).getStringValue();
                // The regex dialect depends on the language level: XP30 when the level equals 3,
                // and XP20 for any other level.
                String hostLang = DecimalValue.THREE.equals(env.getXPathLanguageLevel()) ? "XP30" : "XP20";
                List<String> warnings = new ArrayList<>();
                pattern = Configuration.getPlatform().compileRegularExpression(regexstr, flagstr, hostLang, warnings);
                for (String warning : warnings) {
                    env.issueWarning(warning, arguments[1]);
                }
            }

            return new AnalyzeString(select, regex, flags, matching, nonMatching, pattern);
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // rewrite() always replaces this call, so reaching call() is unexpected.
            throw new UnsupportedOperationException("Compile-time function cannot be evaluated");
        }
    }

    /**
     * Pseudo-expression that returns the captured groups of the current regex match.
     */

    static class RegexGroupSequence extends SimpleExpression {

        @Override
        public int getImplementationMethod() {
            return ITERATE_METHOD;
        }

        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            return SequenceTool.toLazySequence(context.getCurrentRegexIterator().getRegexGroupIterator());
        }

        @Override
        public int computeDependencies() {
            // Declaring this dependency stops the expression from being moved out of the match
            // context.
            return StaticProperty.DEPENDS_ON_REGEX_GROUP;
        }
    }
}
