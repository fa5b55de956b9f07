/*
 * Compiles xsl:break into an unconditional jump to the break label on top of the current method's
 * xsl:iterate break-label stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.xslt3.instruct.BreakInstr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;

/**
 * Compiler for xsl:break
 */
public class BreakInstrCompiler extends ToPushCompiler {
    @Override
    public void compileToPush(final CompilerService compiler, final Expression exp) throws CannotCompileException {
        BreakInstr breakInstr = (BreakInstr)exp;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, exp);
        visitAnnotation(compiler, "BreakInstr-push");
        // peek leaves the label on the stack, so other breaks in the same iteration can reach it
        // too; the stack must hold a label while this instruction is compiled.
        LabelInfo breakLabel = methodInfo.getXslIterateBreakLabelStack().peek();
        generator.goTo(breakLabel);
    }
}
