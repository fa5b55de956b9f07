/*
 * Generates a loop that evaluates a some or every expression to a boolean. The range sequence is
 * iterated, each item is bound to the expression's local variable slot in the dynamic context, and
 * the condition is tested for each item. The first item that decides the outcome (true for some,
 * false for every) closes the iterator and ends the loop. Exhausting the sequence gives false for
 * some and true for every, so an empty sequence yields false and true respectively.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;

public class QuantifiedExpressionCompiler extends ToBooleanCompiler {
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "QuantifiedExpression-Boolean");
        QuantifiedExpression quanExpr = (QuantifiedExpression) expression;

        final Expression base = quanExpr.getSequence();
        final Expression action = quanExpr.getAction();
        final boolean some = quanExpr.getOperator() == Token.SOME;
        final int slotNum = quanExpr.getLocalSlotNumber();
        compiler.compileToIterator(base);
        final int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(iterVar);

        final LabelInfo end = methodInfo.newLabel("endQF");
        final LabelInfo notSatisfied = methodInfo.newLabel("notSatisfied");
        final LabelInfo done = methodInfo.newLabel("doneQF");

        final LabelInfo loop = methodInfo.placeNewLabel("loop");

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // The dup lets the null test consume a copy; when next returns null, the copy left on the
        // stack is popped at the done label.
        generator.dup();
        generator.ifNull(done.label());

        // stack now contains an item which is the current item from the loop.
        compiler.generateGetContext();
        // The swaps turn item, context into context, slot, item, which is the argument order of
        // setLocalVariable.
        generator.swap();  // get the context below the item, then push the slot number beneath the item
        generator.push(slotNum);
        generator.swap();
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        compiler.compileToBoolean(action);

        // For example, with some $x in (1, 2, 3) satisfies $x = 2, item 1 gives false and loops,
        // and item 2 gives true, falls through, and pushes true.
        if (some) {
            generator.ifFalse(notSatisfied);
        } else {
            generator.ifTrue(notSatisfied);
        }

        // here the result has been decided by the current item
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "close");
        generator.push(some);   // the result is true if "some" and false if "every"
        generator.goTo(end);

        methodInfo.placeLabel(notSatisfied);
        generator.goTo(loop);

        methodInfo.placeLabel(done);
        generator.pop();
        generator.push(!some);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(iterVar);

    }
}
