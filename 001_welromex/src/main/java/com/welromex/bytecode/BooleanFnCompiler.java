/*
 * Compiles fn:boolean by compiling its argument straight to a boolean, with no separate code for
 * the function call itself.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BooleanFn;

/**
 * Compiler for the expression fn:boolean()
 */
public class BooleanFnCompiler extends ToBooleanCompiler {
    @Override
    public void compileToBoolean(final CompilerService compiler, final Expression exp) throws CannotCompileException {

        // Only the first argument is read, and its boolean code stands for the whole call.
        BooleanFn booleanFn = (BooleanFn)exp;
        Expression arg = booleanFn.getArguments()[0];
        compiler.compileToBoolean(arg);
    }
}
