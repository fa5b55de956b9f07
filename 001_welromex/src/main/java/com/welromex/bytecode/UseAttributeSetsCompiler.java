/*
 * Compiles a use-attribute-sets instruction in push mode. It loads the instruction's target
 * attribute sets as a static array and calls AttributeSet.expand with the current dynamic context.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.instruct.UseAttributeSets;

public class UseAttributeSetsCompiler extends ToPushCompiler{

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        UseAttributeSets instr = (UseAttributeSets)expression;
        // The array is pushed before the context to match the parameter order of expand.
        allocateStatic(compiler, instr.getTargetAttributeSets());
        compiler.generateGetContext(); // XP
        ga.invokeStaticMethod(AttributeSet.class, "expand", AttributeSet[].class, XPathContext.class);
    }


}
