/*
 * Compiles upper-case and lower-case function calls. The single argument is compiled to a String,
 * with an empty value giving the empty string, and then String.toUpperCase or toLowerCase is
 * called on it.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.functions.UpperCase;

/**
 * Compiler class for forced upper-case and lower-case functions
 */

public class ForceCaseCompiler extends ToStringCompiler {

    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        SystemFunctionCall fun = (SystemFunctionCall) expression;
        Expression[] args = fun.getArguments();
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "ForceCase-str");
        // Asking for the empty string on empty input means an empty argument yields "" rather than
        // null.
        compiler.compileToPrimitive(args[0], String.class, OnEmpty.RETURN_EMPTY_STRING);
        // Any call that is not an UpperCase instance is compiled as lower-casing.
        if (expression instanceof UpperCase) {
            ga.invokeInstanceMethod(String.class, "toUpperCase");
        } else {
            ga.invokeInstanceMethod(String.class, "toLowerCase");
        }
    }


}
