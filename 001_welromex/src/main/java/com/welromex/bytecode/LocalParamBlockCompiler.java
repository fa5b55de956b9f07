/*
 * Emits code that assigns each parameter in a block to its local variable slot. For every child
 * setter, it generates a call to setLocalVariable on the dynamic context. The value passed is the
 * result of evaluating that parameter's select expression, so no supplied-value lookup is made.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.LocalParamBlock;
import net.sf.saxon.expr.instruct.LocalParamSetter;
import net.sf.saxon.om.Sequence;

/**
 * Generates bytecode for a LocalParamBlock, setting the local variable of each parameter in the block
 */
public class LocalParamBlockCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        LocalParamBlock params = (LocalParamBlock)expression;
        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "LocalParamBlock-push");
        for (int i=0; i<params.getChildren().length; i++) {
            LocalParamSetter param = params.getChildren()[i];

            // The operands go on the stack in the order context, slot number, value sequence,
            // which is the receiver and argument order that setLocalVariable(int, Sequence)
            // expects.
            compiler.generateGetContext();
            ga.push(param.getBinding().getSlotNumber());
            compiler.compileToSequence(param.getBinding().getSelectExpression());
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

    }

}
