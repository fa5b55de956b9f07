package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IsLastExpression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for an IsLastExpression: tests whether the context position is the last one,
 * negating the result when the expression's condition is false.
 */
public class IsLastExpressionCompiler extends ToBooleanCompiler {

    public IsLastExpressionCompiler() {
    }

    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        // isAtLast leaves a boolean on the stack, which not() inverts when the expression tests
        // for "not last".
        ga.invokeInstanceMethod(XPathContext.class, "isAtLast");
        if (!((IsLastExpression) expression).getCondition()) {
            ga.not();
        }
    }

}
