package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NotFn;

/**
 * Compilation rule - front-end - class for compiling the fn:not function
 *
 */
public class NotFnCompiler extends ToBooleanCompiler {

    /**
     * Works entirely on the stack: the argument's boolean is inverted in place, with no locals or
     * labels.
     */
    public void compileToBoolean(CompilerService compiler, Expression temp) throws CannotCompileException {

        Expression arg = ((NotFn)temp).getArguments()[0];
        Generator generator = compiler.getCurrentGenerator();
        // evaluate the argument, leaving a boolean on the stack.
        compiler.compileToBoolean(arg);
        // invert the boolean
        generator.not();
    }

}

////// END OF FILE //////
