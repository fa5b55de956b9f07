/*
 * Emits bytecode for a for-clause that still evaluates its body once when the input sequence is
 * empty, binding the range variable to the empty sequence and any positional variable to 0. Both
 * entry points wrap the input iterator in a lookahead iterator, so emptiness can be tested without
 * consuming the first item. Both bind variables by writing local slots of the XPathContext fetched
 * at run time. compileToPush loops inside the generated method, binding each item and its 1-based
 * position before pushing the body's output. compileToIterator instead builds a MappingIterator
 * over the input whose mapping action is a generated class, made on first use and cached in the
 * compiler.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.ForSequenceMappingAction;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.OuterForExpression;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.LookaheadIteratorImpl;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;

/**
 * Compilation rule - front-end - class for compiling the for-clause of a FLWOR expression
 *
 */
public class OuterForExpressionCompiler extends ToIteratorCompiler {

    /**
     * The body is pushed once per input item, or exactly once with empty bindings when the input
     * has no items. The iterator and the position counter live in locals, so nothing is carried on
     * the operand stack from one pass to the next.
     */
    public void compileToPush(CompilerService compiler, Expression temp) throws CannotCompileException {

        Expression in = ((OuterForExpression)temp).getSequence();
        Expression action = ((OuterForExpression)temp).getAction();
        int slotNum = ((OuterForExpression)temp).getLocalSlotNumber();           
        Generator generator  = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "OuterForExpression-push");

        int pslot = -1;
        PositionVariable positionVariable = ((OuterForExpression)temp).getPositionVariable();
        // The counter is allocated and set to 1 even without a positional variable. It holds the
        // position to assign to the next item.
        int positionVar = methodInfo.allocateLocal(int.class);
        generator.push(1);
        generator.storeLocal(positionVar);
        if (positionVariable != null) {
            pslot = positionVariable.getLocalSlotNumber();
        }

        LabelInfo noNextItem = methodInfo.newLabel("noNextItem");
        LabelInfo end = methodInfo.newLabel("end_OuterFor");
        LabelInfo itemNull = methodInfo.newLabel("itemNull_OuterFor");

        compiler.compileToIterator(in);

        // The lookahead wrapper lets hasNext test for an empty input without consuming the first
        // item.
        generator.invokeStaticMethod(
                LookaheadIteratorImpl.class, "makeLookaheadIterator", SequenceIterator.class);
        int iterVar = methodInfo.allocateLocal(LookaheadIterator.class);
        generator.storeLocal(iterVar);

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(LookaheadIterator.class, "hasNext");
        generator.ifFalse(noNextItem);
        // hasNext is tested only once, before the loop label. Later passes stop when next returns
        // null.
        LabelInfo loop = methodInfo.placeNewLabel("loopFor");

        // stack: .
        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(LookaheadIterator.class, "next");
        // stack: v
        generator.dup();
        // A null from next marks the end of the input. The dup keeps the item for binding when it
        // is not null.
        generator.ifNull(itemNull.label());
        // stack: v
        compiler.generateGetContext();
        // stack: v, c
        generator.swap();
        // stack: c, v
        generator.push(slotNum);
        // stack: c, v, s,
        generator.swap();
        // stack: c, s, v
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        // stack: .

        if (positionVariable != null) {
            compiler.generateGetContext();
            generator.push(pslot);
            generator.loadLocal(positionVar);
            // The int counter is widened to double to match makeIntegerValue(double). For example,
            // on the second pass the counter holds 2, so the variable is bound to integer 2.
            generator.cast(Type.getType(int.class), Type.getType(double.class));
            generator.invokeStaticMethod(Int64Value.class, "makeIntegerValue", double.class);
            generator.checkClass(Sequence.class);
            // add one to position variable for each iteration
            generator.iinc(positionVar, 1);
            // The iinc above changes only the local, so the value already pushed for this pass is
            // kept and the next item gets one more.
            generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        // Once both variables are bound, the body's output is pushed and control returns to fetch
        // the next item.
        compiler.compileToPush(action);
        generator.goTo(loop);

        methodInfo.placeLabel(itemNull);
        // The null left by the dup is discarded, so the stack is empty when the end label is
        // reached.
        generator.pop();
        generator.goTo(end);

        // Reached only when the input was empty at the start, so the body still runs once with
        // empty bindings.
        methodInfo.placeLabel(noNextItem);
        // create an empty var
        compiler.generateGetContext();
        generator.push(slotNum);
        generator.invokeStaticMethod(EmptySequence.class, "getInstance");
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        if (positionVariable != null) {
            // bind the position variable to zero
            compiler.generateGetContext();
            generator.push(positionVariable.getLocalSlotNumber());
            // The shared Int64Value.ZERO constant is stored as a static and bound as the position.
            allocateStatic(compiler, Int64Value.ZERO);
            generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        compiler.compileToPush(action);

        methodInfo.placeLabel(end);

        // Locals are released only after the end label, once every path has finished with them.
        methodInfo.releaseLocal(iterVar);
        methodInfo.releaseLocal(positionVar);
    }

    /**
     * Leaves one SequenceIterator on the stack. It is a MappingIterator over the input when the
     * input has items, or the body's own iterator, evaluated once with empty bindings, when it has
     * none.
     */
    public void compileToIterator(CompilerService compiler, Expression temp) throws CannotCompileException {

        Expression in = ((OuterForExpression)temp).getSequence();
        Expression action = ((OuterForExpression)temp).getAction();
        PositionVariable positionVariable = ((OuterForExpression)temp).getPositionVariable();
        int slotNum = ((OuterForExpression)temp).getLocalSlotNumber();
        visitAnnotation(compiler, "OuterForexpression-itr");

        Generator generator  = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo noNextItem = methodInfo.newLabel("noNextItem");
        LabelInfo end = methodInfo.newLabel("end_OuterFor");

        compiler.compileToIterator(in);
        generator.invokeStaticMethod(
                LookaheadIteratorImpl.class, "makeLookaheadIterator", SequenceIterator.class);
        int iterVar = methodInfo.allocateLocal(LookaheadIterator.class);
        generator.storeLocal(iterVar);

        generator.loadLocal(iterVar);
        generator.invokeInstanceMethod(LookaheadIterator.class, "hasNext");
        generator.ifFalse(noNextItem);

        //-----------------------------------------------------------------------------------
        // We have at least one item.
        // We instantiate a MappingIterator with an action formed by instantiating a compiled
        // MappingAction for the body of the for loop.
        //-----------------------------------------------------------------------------------

        int pslot = (positionVariable == null ? -1 : positionVariable.getLocalSlotNumber());
        generator.newInstance(MappingIterator.class);
        // Stack: MappingIterator object reference
        generator.dup();
        // Stack: ->, MappingIterator, MappingIterator
        generator.loadLocal(iterVar);
        // Stack: ->, ->, MappingIterator, MappingIterator, iterVar,
        Class mappingActionClass = compiler.getCompiledClass(temp);
        // The mapping action class is generated the first time this expression is compiled and
        // cached under temp, so later compilations of the same expression reuse it.
        if (mappingActionClass == null) {
            mappingActionClass = ForExpressionCompiler.generateSequenceMappingAction(compiler, (ForExpression)temp, action, slotNum);
            compiler.setCompiledClass(temp, mappingActionClass);
        }
        // Stack: ->, ->, MappingIterator, MappingIterator, iterVar, mappingClass
        allocateStatic(compiler, mappingActionClass);
        // Class.newInstance runs each time the generated code runs, so each evaluation gets its
        // own action object carrying its own context.
        generator.invokeInstanceMethod(Class.class, "newInstance");
        // Stack: ->, ->, MappingIterator, MappingIterator, iterVar, mappingAction
        generator.checkClass(ForSequenceMappingAction.class);
        // The action is duplicated so that one copy is consumed by setContext and the other is
        // passed to the MappingIterator constructor.
        generator.dup();
        // Stack: ->, ->, MappingIterator, MappingIterator, iterVar, mappingAction, mappingAction
        compiler.generateGetContext();
        // The action is handed the current XPathContext at run time, before the MappingIterator is
        // built around it.
        generator.invokeInstanceMethod(ForSequenceMappingAction.class, "setContext", XPathContext.class);
        // Stack: ->, ->, ->, MappingIterator, MappingIterator, iterVar, mappingAction
        generator.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
        // Stack: ->, MappingIterator,
        generator.goTo(end);

        //--------------------------------------------------------------------------------
        // There are no items to process. We push an empty iterator on the stack, and
        // bind the loop variable to an empty value
        //--------------------------------------------------------------------------------

        methodInfo.placeLabel(noNextItem);
        // create an empty var
        compiler.generateGetContext();
        // As in compileToPush, the range variable is bound to the empty sequence before the body
        // runs once.
        generator.push(slotNum);
        generator.invokeStaticMethod(EmptySequence.class, "getInstance");
        generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        if (positionVariable != null) {
            // bind the position variable to zero
            compiler.generateGetContext();
            generator.push(pslot);
            allocateStatic(compiler, Int64Value.ZERO);
            generator.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        compiler.compileToIterator(action);
        // The checkcast gives this branch's result the SequenceIterator type, matching the
        // MappingIterator left by the other branch at end.
        generator.checkClass(SequenceIterator.class);

        methodInfo.placeLabel(end);
    }



}

////// END OF FILE //////
