/*
 * Generates bytecode that leaves the last item of a base expression's sequence on the stack. The
 * base is compiled to an iterator and tested at run time. A ReversibleIterator is reversed and its
 * first item is taken; any other iterator is read to the end while the stack keeps the most recent
 * item.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.ReversibleIterator;

public class LastItemExpressionCompiler extends ToItemCompiler {

    public LastItemExpressionCompiler() {
    }

    /**
     * Generates code that leaves the last item of the base expression on the stack,
     * or null if the base expression is empty.
     */

    @Override
    public void compileToItem(CompilerService compiler,
                              Expression expression)
            throws CannotCompileException {
        Expression expr = ((LastItemExpression)expression).getBaseExpression();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        compiler.compileToIterator(expr);

        visitLineNumber(compiler, generator, expression);
        // Kept in a local because the forward loop calls next() on it repeatedly.
        int forwardsVar = method.allocateLocal(SequenceIterator.class);
        generator.storeLocal(forwardsVar);

        LabelInfo notReversible = method.newLabel("notReversible");
        LabelInfo end = method.newLabel("endLast");
        generator.loadLocal(forwardsVar);
        generator.instanceOf(Type.getType(ReversibleIterator.class));
        // 153: jump if zero
        generator.ifZCmp(Opcodes.IFEQ, notReversible.label());

// If the iterator is a ReversibleIterator, use its getReverseIterator() method

        generator.loadLocal(forwardsVar);
        generator.checkClass(ReversibleIterator.class);
        generator.invokeInstanceMethod(ReversibleIterator.class,
                "getReverseIterator");
        // The first next() of the reverse iterator gives the last item, or null when the sequence
        // is empty.
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.goTo(end);


        visitAnnotation(compiler, "LastItemExpression");
        method.placeLabel(notReversible);

        LabelInfo done = method.newLabel("doneLast");
        // Loop invariant at the loop label: [previous, current, current], starting from [null,
        // first, first]; for a, b: [null,a,a] becomes [a] after the swap and pop, next gives
        // [a,b,b] then [b], next gives [b,null,null], and the jump reaches done with [b,null].
        generator.pushNull();
        generator.loadLocal(forwardsVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.dup();
        // Placed after the dup so that each pass re-enters with the current item duplicated for
        // the null test.
        LabelInfo loop = method.placeNewLabel("loopLast");
        generator.ifNull(done.label());
        generator.swap();
        generator.pop();
        generator.loadLocal(forwardsVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.dup();
        generator.goTo(loop);

        method.placeLabel(done);
        // Drops the terminating null, leaving the last item; for an empty sequence the initial
        // null remains.
        generator.pop();


        method.placeLabel(end);
        method.releaseLocal(forwardsVar);
    }
}
