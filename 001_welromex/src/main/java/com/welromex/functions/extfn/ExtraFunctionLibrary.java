/*
 * Builds a library of extension functions. The constructor registers a fixed set of function
 * definitions through init. For each call, bind first tries the inherited lookup over those
 * registered definitions. Only if that finds nothing does it handle a small set of names in the
 * Saxon namespace, building an expression tree for them directly at compile time instead of going
 * through a definition object. The configuration passed to the constructor is kept so that copy
 * and the definitions that need it can reuse it.
 */
package com.welromex.functions.extfn;

import com.welromex.expr.TryCatch;
import com.welromex.functions.hof.DynamicFunctionCallDefinition;
import com.welromex.functions.hof.FunctionLookup;

import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.functions.FormatNumber;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.z.IntHashMap;

/**
 * Saxon-specific extension functions.
 *
 */
public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    /**
     * Kept so that copy() can build an equivalent library, and so that definitions which build
     * configuration-dependent types (Eval, ExpressionFn) get the same configuration.
     */
    Configuration config;
    /**
     * Create the function library
     */

    public ExtraFunctionLibrary(Configuration config) {
        this.config = config;
        // init is protected and called from the constructor, so a subclass override runs before
        // the subclass's own field initializers have executed.
        init(config);
    }

    /**
     * Names handled specially in bind (saxon:function, the format functions, result-document,
     * stream, try) are deliberately absent from this list, so bind must fall through to its own
     * branches for them.
     */
    protected void init(Configuration config) {
        registerFunction(new AnalyzeStringFunction());
        registerFunction(new CompileQuery());
        registerFunction(new CompileStylesheet());
        registerFunction(new DeepEqual());
        registerFunction(new Deref());
        registerFunction(new DynamicErrorInfo());
        registerFunction(new DynamicFunctionCallDefinition());
        registerFunction(new Eval(config));
        registerFunction(new Evaluate());
        registerFunction(new EvaluateNode());
        // ExpressionFn needs the configuration because its declared result type wraps
        // PreparedExpression in an ExternalObjectType built from it.
        registerFunction(new ExpressionFn(config));
        registerFunction(new Find());
        registerFunction(new Highest());
        registerFunction(new Index());
        registerFunction(new KeyMap());
        registerFunction(new LastModified());
        registerFunction(new Leading());
        registerFunction(new Lowest());
        registerFunction(new Parse());
        registerFunction(new ParseHtml());
        registerFunction(new QueryFn());
        registerFunction(new Ref());
        registerFunction(new SchemaFn());
        registerFunction(new SendMail());
        registerFunction(new Serialize());
        registerFunction(new Sort());
        registerFunction(new SubsequenceTestFn.SubsequenceAfterFn());
        registerFunction(new SubsequenceTestFn.SubsequenceBeforeFn());
        registerFunction(new SubsequenceTestFn.SubsequenceFromFn());
        registerFunction(new SubsequenceTestFn.SubsequenceUntilFn());
        registerFunction(new TransformFn());
        registerFunction(new ValidateFn());
    }

    /**
     * Create a copy of this FunctionLibrary: a library of the same type, that
     * shares the same definitions of the functions in the library, but which
     * can be modified by adding additional function definitions.
     *
     * @return the copy of the FunctionLibrary
     */
    @Override
    public FunctionLibrary copy() {
        // The copy is built from the stored configuration, so init runs again and registers the
        // definitions anew on the new library.
        return new ExtraFunctionLibrary(config);
    }

    /**
     * Bind a function to its implementation, first trying the registered functions and then
     * the functions that need special handling, such as saxon:function() and saxon:result-document()
     *
     * @param functionName symbolic representation of the function
     * @param arity        number of arguments
     * @param staticArgs   assembled list of expressions representing the arguments
     * @param env          the StaticContext, in which the function call appears
     * @param container    the container of the function call
     * @return an Expression to be used for calling the function, or null if the function is not known here.
     */
    @Override
    public Expression bind(StructuredQName functionName, int arity, Expression[] staticArgs, StaticContext env, Container container)
            throws XPathException {

        // Registered definitions win; the special-case names below are checked only when the
        // inherited lookup returns null.
        Expression exp = super.bind(functionName, arity, staticArgs, env, container);
        if (exp != null) {
            return exp;
        }

        // Both arguments must be literals because the target function is looked up statically
        // here; the call is replaced by a literal holding the function item itself.
        if (functionName.equals(saxonFunction)) {

            checkArgumentCount(functionName, staticArgs, 2, 2);
            Expression displayName = staticArgs[0];
            if (!(displayName instanceof StringLiteral)) {
                throw new XPathException(
                        "The first argument to saxon:function must be supplied as a string literal");
            }
            Expression arityExp = staticArgs[1];
            if (!(arityExp instanceof Literal && ((Literal)arityExp).getValue() instanceof IntegerValue)) {
                throw new XPathException(
                        "The second argument to saxon:function must be supplied as an integer literal");
            }

            // Example: saxon:function('concat', 3) gives targetArity 3 and s "concat", which has
            // no colon and so is placed in the default function namespace.
            int targetArity = (int) ((IntegerValue) ((Literal) arityExp).getValue()).longValue();
            String s =  ((StringLiteral) displayName).getStringValue();

            StructuredQName targetFn;
            // A colon at position 0 does not count, so such a string takes the else branch; "my:f"
            // has its colon at index 2 and its prefix is resolved against the calling expression's
            // namespaces.
            if (s.indexOf(':') > 0) {
                targetFn = StructuredQName.fromLexicalQName(s, false, false,
                        env.getConfiguration().getNameChecker(), env.getNamespaceResolver());

            } else {
                targetFn = new StructuredQName("", env.getDefaultFunctionNamespace(), s);
            }

            FunctionItem fcf =
                    FunctionLookup.getFunctionItem(env.getFunctionLibrary(), targetFn, targetArity, env);

            // XPST0017 is the standard XPath code for a call to an unknown function, so callers
            // see the same error as for an ordinary unresolved call.
            if (fcf == null) {
                throw new XPathException(
                        "Function " + targetFn.getClarkName() + "#" + targetArity + " not found",
                        "XPST0017");
            }

            return Literal.makeLiteral(fcf);

        } else if (functionName.equals(formatDate)) {

            // The Saxon-namespace format functions are rebound to the standard functions, passing
            // the argument expressions unchanged.
            return SystemFunctionCall.makeSystemFunction("format-date", staticArgs);

        } else if (functionName.equals(formatTime)) {

            return SystemFunctionCall.makeSystemFunction("format-time", staticArgs);

        } else if (functionName.equals(formatDateTime)) {

            return SystemFunctionCall.makeSystemFunction("format-dateTime", staticArgs);

        } else if (functionName.equals(formatNumber)) {

            FormatNumber fn = (FormatNumber) SystemFunctionCall.makeSystemFunction("format-number", staticArgs);
            // Only format-number has the static context bound onto the created call; the date and
            // time variants return without this step.
            fn.bindStaticContext(env);
            return fn;

        } else if (functionName.equals(resultDocument)) {

            // Arguments are positional: href, then content, then the output format, which becomes
            // the dynamic output element of a new ResultDocument instruction.
            checkArgumentCount(functionName, staticArgs, 3, 3);
            Expression href = staticArgs[0];
            Expression content = staticArgs[1];
            Expression format = staticArgs[2];
            ResultDocument instruction = new ResultDocument(
                    new Properties(), new Properties(),
                    href, null, env.getBaseURI(),
                    4,
                    null,
                    new IntHashMap<Expression>(),
                    env.getNamespaceResolver()
                    );
            instruction.setContentExpression(content);
            instruction.setDynamicOutputElement(format);
            // The instruction is marked as not asynchronous, so the document is produced in line
            // with the rest of the evaluation.
            instruction.setAsynchronous(false);
            return instruction;

        }else if (functionName.equals(streamFn)) {

            // saxon:stream(e) copies the result of e, reading the input only once

            checkArgumentCount(functionName, staticArgs, 1, 1);
            CopyOf copy = new CopyOf(staticArgs[0], true, 3, null, true);
            copy.setReadOnce(true);
            return copy;

        } else if (functionName.equals(tryFn)) {
            // The first argument is guarded, and the second is registered as the catch expression
            // under a test that matches any error name, so it handles errors whatever their code.
            checkArgumentCount(functionName, staticArgs, 2, 2);
            TryCatch tryCatch = new TryCatch(staticArgs[0]);
            tryCatch.addCatchExpression(AnyNodeTest.getInstance(), staticArgs[1]);
            return tryCatch;

        } else {
            // Returning null signals that the name is unknown to this library, leaving other
            // libraries free to bind it.
            return null;
        }

    }

    /**
     * Every caller here passes min equal to max, so the check enforces an exact count; for
     * example, saxon:try with one argument fails the first test with "must have at least 2
     * arguments".
     */
    private void checkArgumentCount(StructuredQName functionName,
                                    Expression[] staticArgs,
                                    int min,
                                    int max) throws XPathException {
        if (staticArgs.length < min) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at least " +
                                             min + " " + plural("argument", min));
        }
        if (staticArgs.length > max) {
            throw new XPathException("Call to " + functionName.getDisplayName() + " must have at most " +
                                             min + " " + plural("argument", max));
        }
    }

    private String plural(String word, int count) {
        // Example: count 1 gives "argument"; 0 or 3 gives "arguments".
        return count == 1 ? word : (word + "s");
    }

    /**
     * These names are compared with equals in bind, which matches on namespace URI and local name,
     * so the caller's prefix need not be "saxon".
     */
    private static final StructuredQName saxonFunction =
            new StructuredQName("saxon", "http://saxon.sf.net/", "function");

    private static final StructuredQName formatDate =
            new StructuredQName("saxon", "http://saxon.sf.net/", "format-date");

    private static final StructuredQName formatTime =
            new StructuredQName("saxon", "http://saxon.sf.net/", "format-time");

    private static final StructuredQName formatDateTime =
            new StructuredQName("saxon", "http://saxon.sf.net/", "format-dateTime");

    private static final StructuredQName formatNumber =
            new StructuredQName("saxon", "http://saxon.sf.net/", "format-number");

    private static final StructuredQName resultDocument =
            new StructuredQName("saxon", "http://saxon.sf.net/", "result-document");

    private static final StructuredQName tryFn =
            new StructuredQName("saxon", "http://saxon.sf.net/", "try");

    private static final StructuredQName streamFn =
            new StructuredQName("saxon", "http://saxon.sf.net/", "stream");
}
