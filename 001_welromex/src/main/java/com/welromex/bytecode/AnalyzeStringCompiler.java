package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.AnalyzeMappingFunction;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.AnalyzeString;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trace.InstructionInfo;

/**
 * Compiler for analyze-string instructions
 */
public class AnalyzeStringCompiler extends ToIteratorCompiler {


    /**
     * Compile to an iterator over the results of the matching and non-matching
     * handlers applied to the segments of the analyzed string.
     * @param compiler the service used for runtime compilation
     * @param expression the expression to be compiled
     * @throws CannotCompileException indicates that the expression can't be compiled
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Shape of the generated code: evaluate the regex and the select string, analyze the
        // string, then wrap the handlers in a ContextMappingIterator that runs in a new major
        // context.
        AnalyzeString analyzeStr = (AnalyzeString)expression;
        RegularExpression regex = analyzeStr.getPatternExpression();
        Expression nonMatching = analyzeStr.getNonMatchingExpression();
        Expression matching = analyzeStr.getMatchingExpression();

        // Step 1: compile the code to produce the compiled regular expression, leaving it on the stack
        if (regex == null) {
            // A null pattern means the regex was not fixed at compile time. The regex and flags
            // are then evaluated and compiled on every execution.
            LabelInfo reOK = methodInfo.newLabel("reOK");
            // The Platform is pushed first because it is the receiver of compileRegularExpression.
            allocateStatic(compiler, Configuration.getPlatform());
            compiler.compileToPrimitive(analyzeStr.getRegexExpression(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            compiler.compileToPrimitive(analyzeStr.getFlagsExpression(), String.class, OnEmpty.RETURN_EMPTY_STRING);
            // This selects the regex language level passed to compileRegularExpression.
            generator.push(analyzeStr.isAllow30features() ? "XP30" : "XP20");
            generator.pushNull(); // no list of warnings
            generator.invokeInstanceMethod(Platform.class, "compileRegularExpression", CharSequence.class, String.class, String.class, List.class);
            // One copy is used by the zero-length test below. The other stays on the stack as the
            // receiver for analyze.
            generator.dup();    // We will use the value twice
            generator.push("");
            generator.invokeInstanceMethod(RegularExpression.class, "matches", CharSequence.class);
            // A regex that does not match "" skips the error. One that matches "" raises XTDE1150.
            generator.ifFalse(reOK);
            ExpressionCompiler.throwXPathException(compiler, "The regular expression must not be one that matches a zero-length string", "XTDE1150", analyzeStr, false);
            methodInfo.placeLabel(reOK);
        } else {
            // The regex was compiled ahead of time, so it is loaded directly and not tested here.
            allocateStatic(compiler, regex);
        }


        // Step 2: compile the code to evaluate the select expression (the string to be parsed)
        compiler.compileToPrimitive(analyzeStr.getSelectExpression(), CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);

        // Stack top is now the string (or string expression) to be parsed
        // Stack under it is the compiled regular expression
        // Analyze the string; leave a RegexIterator on the stack
        generator.invokeInstanceMethod(RegularExpression.class, "analyze", CharSequence.class);

        // Save the regex iterator
        int iterVar = generator.newLocal(RegexIterator.class);
        // The RegexIterator is needed three times: as the current iterator, as the current regex
        // iterator, and as the mapping function's argument.
        generator.storeLocal(iterVar);

        // Open a new, major, context for the remainder of the instruction
        compiler.generateGetContext();
        // The new context is kept in a local so that it stays separate from the caller's context.
        generator.invokeInstanceMethod(XPathContext.class, "newContext");

        // Save the new context
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        generator.storeLocal(context2Var);


        // Fill in the properties of the new context
        // Set context origin
        generator.loadLocal(context2Var);
        allocateStatic(compiler, analyzeStr);
        generator.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);

        // Set the generated iterator in the new context as the current iterator
        generator.loadLocal(context2Var);
        generator.loadLocal(iterVar);
        // This makes each segment produced by the RegexIterator the context item seen by the
        // handlers.
        generator.invokeInstanceMethod(XPathContextMinor.class, "setCurrentIterator", SequenceIterator.class);

        // Set the regex iterator as the current regex iterator
        generator.loadLocal(context2Var);
        generator.loadLocal(iterVar);
        // The handlers' access to the captured groups of the current match relies on this setting.
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentRegexIterator", RegexIterator.class);


        // Instantiate a new instance of net.sf.saxon.expr.ContextMappingIterator
        generator.newInstance(ContextMappingIterator.class);
        // The ContextMappingIterator is created first so that it lies beneath the mapping function
        // it will receive.
        generator.dup();

        // Construct an instance of net.sf.saxon.expr.AnalyzeMappingFunction for the ContextMappingIterator constructor
        generator.newInstance(AnalyzeMappingFunction.class);
        generator.dup();

        // These arguments must be pushed in the order of the constructor signature below:
        // RegexIterator, context, non-matching handler, matching handler.
        generator.loadLocal(iterVar);

        // Pass the new (major) context for the remainder of the expression
        generator.loadLocal(context2Var);

        // Nonmatching handler
        if (nonMatching == null) {
            // An absent handler becomes an empty sequence, so the mapping function always receives
            // two expressions.
            allocateStatic(compiler, Literal.makeEmptySequence());
        } else {
            // Each handler is compiled into its own CompiledExpression. If that fails, the whole
            // instruction cannot be compiled, which is why an exception is thrown.
            CompiledExpression compiled = compiler.compileToByteCode(nonMatching, "CE_NonMatchingExpr", Expression.ITERATE_METHOD);
            if (compiled != null){
                allocateStatic(compiler, compiled);
            } else {
                throw new CannotCompileException(nonMatching);
            }
        }

        // Matching handler
        if (matching == null) {
            allocateStatic(compiler, Literal.makeEmptySequence());
        } else {
            CompiledExpression compiled = compiler.compileToByteCode(matching, "CE_MatchingExpr", Expression.ITERATE_METHOD);
            if (compiled != null) {
                allocateStatic(compiler, compiled);
           } else {
                throw new CannotCompileException(matching);
            }
        }


        // Instantiate an instance of the AnalyzeMappingFunction
        generator.invokeConstructor(AnalyzeMappingFunction.class, RegexIterator.class, XPathContext.class, Expression.class, Expression.class);
        // The AnalyzeMappingFunction object is now on tos
        // Instantiate an instance of the ContextMappingIterator
        generator.loadLocal(context2Var);
        // The same major context is passed to both the mapping function and the
        // ContextMappingIterator.
        generator.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);
    }

}
