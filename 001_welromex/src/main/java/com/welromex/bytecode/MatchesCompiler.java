/*
 * Emits the boolean code for a regular-expression match test. If the function already holds a
 * compiled regular expression, the input string is tested against it directly. Otherwise the
 * generated code evaluates the input, pattern and optional flags when it runs and passes them to
 * the function's evalMatches method. The stack holds the function object beneath these arguments.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Bytecode generation for the 'matches' function, using the compiled regular expression where available
 */
public class MatchesCompiler extends ToBooleanCompiler {

    /**
     * Generate code to compute a boolean expression
     *
     * @param compiler   Environment for compilation
     * @param expression Expression to compile
     * @throws com.welromex.bytecode.util.CannotCompileException
     *
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Matches fn = (Matches)expression;
        final Expression arg0 = fn.getArguments()[0];
        final Expression arg1 = fn.getArguments()[1];
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        RegularExpression re = fn.getCompiledRegularExpression();
        // No precompiled expression is available, so the pattern must be evaluated when the code
        // runs.
        if (re == null) {
            LabelInfo end = methodInfo.newLabel("endMatches");
            LabelInfo notNull = methodInfo.newLabel("notNull");
            LabelInfo notNullSecond = methodInfo.newLabel("notNull1");
            // The function object is pushed first so it is the receiver of the evalMatches call at
            // the end.
            allocateStatic(compiler, fn);
            compiler.compileToItem(arg0);
            ga.checkClass(AtomicValue.class);
            ga.dup();
            // An empty input item is replaced by the shared empty string, so evalMatches always
            // receives a non-null input.
            ga.ifNonNull(notNull.label());
            ga.pop();
            allocateStatic(compiler, StringValue.EMPTY_STRING);
            methodInfo.placeLabel(notNull);
            compiler.compileToItem(arg1);
            ga.dup();
            ga.ifNonNull(notNullSecond.label());
            ga.pop();
            // An empty pattern pops the null, the input and the function object, then yields
            // false. Those three pops keep the stack balanced with the non-empty path.
            ga.pop();
            ga.pop();
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(notNullSecond);
            ga.checkClass(AtomicValue.class);
            // With only two arguments, the flags are an empty string. Otherwise the third argument
            // is evaluated as a string, with empty giving an empty string.
            if (fn.getArguments().length == 2) {
                ga.push("");
            } else {
                compiler.compileToPrimitive(
                        fn.getArguments()[2], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            }
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Matches.class, "evalMatches", AtomicValue.class, AtomicValue.class, CharSequence.class, XPathContext.class);

            methodInfo.placeLabel(end);
        } else {
            // Using the compiled expression
            allocateStatic(compiler, re);
            // The stack holds the regular expression with the input string above it, and empty
            // input becomes an empty string before containsMatch is called.
            compiler.compileToPrimitive(arg0, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
            ga.invokeInstanceMethod(RegularExpression.class, "containsMatch", CharSequence.class);
        }
    }


}
