/*
 * Generates bytecode for a conditional document sort: the base expression's iterator is always
 * produced, and only when the condition is true at runtime is it wrapped in a
 * DocumentOrderIterator using the sorter's comparer.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.om.SequenceIterator;

public class ConditionalSorterCompiler extends ToIteratorCompiler {
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
        throws CannotCompileException {

        ConditionalSorter sortExpr = (ConditionalSorter)expression;
        DocumentSorter docSortExpr = sortExpr.getDocumentSorter();
        Expression condition = sortExpr.getCondition();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "ConditionalSorterCompiler");
        visitLineNumber(compiler, ga, expression);

        LabelInfo end = methodInfo.newLabel("endCondSort");
        compiler.compileToIterator(docSortExpr.getBaseExpression());
        compiler.compileToBoolean(condition);
        ga.ifFalse(end);
        ga.newInstance(DocumentOrderIterator.class);
        ga.dup();
        // Stack shuffle from [iter, new]: dup gives [iter, new, new], dupX2 gives [new, iter, new,
        // new], pop and swap give [new, new, iter]; the comparer is then pushed so the constructor
        // consumes new, iter and comparer, leaving the wrapped iterator.
        ga.dupX2();
        ga.pop();
        ga.swap();
        ExpressionCompiler.allocateStatic(compiler, docSortExpr.getComparer());
        ga.invokeConstructor(DocumentOrderIterator.class,
                new Class[]{SequenceIterator.class, ItemOrderComparer.class});
        methodInfo.placeLabel(end);
        // Both branches meet here with one iterator on the stack.
        ga.checkClass(SequenceIterator.class);
    }
}
