/*
 * Compiles a FirstItemExpression to a single item: it compiles the base expression to an iterator,
 * takes one item with next, and then closes the iterator.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for the Saxon FirstItemExpression class
 */

public class FirstItemExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "FirstItemExpression");
        Expression expr = ((FirstItemExpression) expression).getBaseExpression();
        compiler.compileToIterator(expr);
        visitLineNumber(compiler, generator, expression);
        // Stack: iterator
        generator.dup();
        // Stack: iterator iterator
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // Stack: iterator item
        generator.swap();
        generator.invokeInstanceMethod(SequenceIterator.class, "close");
    }
}
