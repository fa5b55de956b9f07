/*
 * Generates bytecode for a TailExpression by compiling the base expression to an iterator and
 * wrapping it with TailIterator.make, which takes that iterator and the expression's start
 * position.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler to get or create bytecode for a TailExpression
 */
public class TailExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        TailExpression tail = (TailExpression)expression;
        Generator ga = compiler.getCurrentGenerator();
        compiler.compileToIterator(tail.getBaseExpression());
        visitLineNumber(compiler, ga, expression);
        // The start position is a compile-time constant taken from the expression, pushed as an
        // int after the base iterator to match the parameter order of make.
        ga.push(tail.getStart());
        ga.invokeStaticMethod(TailIterator.class, "make", SequenceIterator.class, int.class);
    }
}
