/*
 * Falls back to the interpreter by loading the expression object, held as a static, and calling
 * its evaluateItem, iterate or process method with the current dynamic context. The generated code
 * leaves whatever result that interpreter method returns.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Code to handle the calling of a Saxon interpreted expression, such as invoking
 * its evaluateItem(), iterate(), or process() methods.
 */
public class InterpretedExpressionCompiler extends ToIteratorCompiler {

    public InterpretedExpressionCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The order matters: the expression must be pushed first as the receiver, then the context
        // as the argument.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeInstanceMethod(Expression.class, "evaluateItem", XPathContext.class);
    }

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeInstanceMethod(Expression.class, "iterate", XPathContext.class);
    }

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, expression);
        compiler.generateGetContext();
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeInstanceMethod(Expression.class, "process", XPathContext.class);
    }
}
