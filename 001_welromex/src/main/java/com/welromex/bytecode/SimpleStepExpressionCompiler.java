/*
 * Generates code for a path whose left side yields at most one node and whose right side is a
 * single axis step. compileToIterator leaves a SequenceIterator: the empty iterator when the left
 * side is empty, otherwise the iterator produced by AxisExpressionCompiler.iterate from the start
 * node. compileToLoop builds the same iterator and then drives it itself, calling next until it
 * returns null and running the caller's loop body on each item. The null test for an empty start
 * is generated only when the start expression's cardinality allows zero items.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.LoopBodyGenerator;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Code generator to translate an expression that has the general form E1/E2, where
 * E1 delivers at most one node and E2 is a simple axis step.
 */

public class SimpleStepExpressionCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
    throws CannotCompileException {
        Expression start = ((SlashExpression) expression).getControllingExpression();
        Expression step = ((SlashExpression) expression).getControlledExpression();
        int axis = ((AxisExpression) step).getAxis();
        NodeTest test = ((AxisExpression) step).getNodeTest();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleStepExpression-Itr");
        visitLineNumber(compiler, ga, expression);
        compiler.compileToItem(start);
        // A null start item is discarded and replaced by the empty iterator, and both branches
        // meet at endStep with one iterator on the stack.
        if (Cardinality.allowsZero(start.getCardinality())) {
            LabelInfo end = methodInfo.newLabel("endStep");
            LabelInfo notNull = methodInfo.newLabel("notnull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.checkClass(NodeInfo.class);
            AxisExpressionCompiler.iterate(compiler, this, test, axis);
            methodInfo.placeLabel(end);
        } else {
            ga.checkClass(NodeInfo.class);
            AxisExpressionCompiler.iterate(compiler, this, test, axis);
        }
    }

    @Override
    public void compileToLoop(CompilerService compiler, Expression expression,
                              LoopBodyGenerator loopBody)
    throws CannotCompileException {
        Expression start = ((SlashExpression) expression).getControllingExpression();
        Expression step = ((SlashExpression) expression).getControlledExpression();
        int axis = ((AxisExpression) step).getAxis();
        NodeTest test = ((AxisExpression) step).getNodeTest();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SimpleStepExpression-loop");
        visitLineNumber(compiler, ga, expression);
        LabelInfo endSimpleStep = methodInfo.newLabel("endSimpleStep");
        compiler.compileToItem(start);
        if (Cardinality.allowsZero(start.getCardinality())) {
            LabelInfo end = methodInfo.newLabel("endStep");
            LabelInfo notNull = methodInfo.newLabel("notnull");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            // An empty start skips the whole loop with nothing left on the stack, which matches
            // the stack at endSimpleStep after pop2.
            ga.goTo(endSimpleStep);
            methodInfo.placeLabel(notNull);
            AxisExpressionCompiler.iterate(compiler, this, test, axis);
            methodInfo.placeLabel(end);
        } else {
            AxisExpressionCompiler.iterate(compiler, this, test, axis);
        }
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        LabelInfo breakLoop = methodInfo.newLabel("breakLoop");
        // The iterator is duplicated so it survives the next() call, and the item is duplicated so
        // it survives the null test. The loop body must consume the item, leaving only the
        // iterator when control returns to loop.
        ga.dup();
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(breakLoop.label());

        Class req = loopBody.getExpectedItemClass();
        unboxItem(ga, req);
        loopBody.generateLoopBody(compiler);
        ga.goTo(loop);
        methodInfo.placeLabel(breakLoop);
        // On exit the stack holds the iterator and the null item, and both are discarded here.
        ga.pop2();
        methodInfo.placeLabel(endSimpleStep);
    }

}
