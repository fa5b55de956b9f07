/*
 * Generates bytecode for a TailCallLoop by placing a label at the start of the loop's code and
 * recording it with setTailCallLabel on the current method. The base expression is then compiled
 * in the same mode as the request, so its code follows the label. Each of the three methods
 * performs this same label-then-compile sequence.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;

/**
 * Compiler for tail call loops
 */
public class TailCallLoopCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        // The label is placed before any code for the base expression, so a branch to it re-runs
        // the whole body; it must be recorded before the base expression is compiled, because that
        // compilation is what generates the body's code.
        methodInfo.placeLabel(tailCallLabel);
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToIterator(((TailCallLoop)expression).getBaseExpression());
    }

    @Override
    public void compileToPush(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        // Same sequence as compileToIterator, with the base expression compiled for push
        // evaluation.
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        methodInfo.placeLabel(tailCallLabel);
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToPush(((TailCallLoop)expression).getBaseExpression());
    }

    @Override
    public void compileToItem(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        // Same sequence again, with the base expression compiled to a single item.
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo tailCallLabel = methodInfo.newLabel("tailCallLabel");
        methodInfo.placeLabel(tailCallLabel);
        methodInfo.setTailCallLabel(tailCallLabel);
        compiler.compileToItem(((TailCallLoop)expression).getBaseExpression());
    }


}
