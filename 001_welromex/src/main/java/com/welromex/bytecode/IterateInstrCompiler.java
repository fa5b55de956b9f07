/*
 * Compiles an xsl:iterate instruction into inline push-mode bytecode. The select expression's
 * iterator is held in a local and installed as the current iterator of a new major context, with
 * no current template rule. The initial parameters are then compiled against the outer context. A
 * loop then advances the iterator and pushes the action for each item until next returns null,
 * then pushes the on-completion expression. The loop and break labels are pushed on per-method
 * stacks so that instructions compiled inside the action can jump to them. Every push is undone in
 * reverse order at the end.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.xslt3.instruct.IterateInstr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Rule;

public class IterateInstrCompiler extends ToPushCompiler {

    /**
     * Compile expression so that it pushes the results to the current Receiver
     *
     * @param compiler   the compiler service
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if encounters unsupported expressions
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        IterateInstr instr = (IterateInstr) expression;
        visitAnnotation(compiler, "IterateInstrCompiler-Push");
        // [outputter]
        visitLineNumber(compiler, generator, expression);

        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        compiler.compileToIterator(instr.getSelectExpression());
        // The iterator is kept in a local because it is needed both by setCurrentIterator and by
        // each step of the loop, and also for close on break.
        generator.storeLocal(iterVar);

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newContext");
        int context2Var = methodInfo.allocateLocal(XPathContextMajor.class);
        generator.storeLocal(context2Var);

        generator.loadLocal(context2Var);
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);
        generator.loadLocal(context2Var);
        generator.pushNull();
        generator.invokeInstanceMethod(XPathContextMajor.class, "setCurrentTemplateRule", Rule.class);

        // This is compiled before the new context is made active. The initial expressions
        // therefore see the outer context, not the iteration's current item.
        compiler.compileToPush(instr.getInitialExpression());
        // From here on, compiled code takes its context from context2Var, so the action and
        // on-completion run with the iterator as the current iterator.
        methodInfo.pushContextVariableInfo(context2Var, false);

        LabelInfo loop = methodInfo.placeNewLabel("iterLoop");
        methodInfo.getXslIterateLoopLabelStack().push(loop);
        LabelInfo iterBreak = methodInfo.newLabel("iterBreak");
        methodInfo.getXslIterateBreakLabelStack().push(iterBreak);

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // [item|null]
        LabelInfo completion = methodInfo.newLabel("onCompletion");
        // The item returned by next is not kept. It is only tested for null, and the action
        // reaches it through the context's current iterator.
        generator.ifNull(completion.label());
        compiler.compileToPush(instr.getActionExpression());
        generator.goTo(loop);

        methodInfo.placeLabel(completion);
        compiler.compileToPush(instr.getOnCompletionExpression());
        LabelInfo end = methodInfo.newLabel("iterateEnd");
        generator.goTo(end);

        // This is reached only by jumps to the break label from code compiled inside the action.
        // Such a jump stops the iteration early and closes the iterator without running
        // on-completion.
        methodInfo.placeLabel(iterBreak);
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "close");
        methodInfo.placeLabel(end);
        
        // These pops mirror the earlier pushes in reverse, so that any enclosing xsl:iterate sees
        // its own labels and context again.
        methodInfo.popContextVariableInfo();
        methodInfo.getXslIterateLoopLabelStack().pop();
        methodInfo.getXslIterateBreakLabelStack().pop();

        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(iterVar);
    }

}
