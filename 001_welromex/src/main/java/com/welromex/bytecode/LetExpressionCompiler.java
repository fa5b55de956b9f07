/*
 * Generates bytecode through the project's Generator for a let expression, which evaluates a bound
 * value, stores it in a context variable slot and then evaluates an action that can read that
 * slot. Each of the three public compile methods first calls compileCommonExpr, which leaves the
 * bound value on the operand stack as a Sequence built according to the expression's evaluation
 * mode. The value is then written into the let's slot with XPathContext.setLocalVariable. After
 * that, the action is compiled as an item, as pushed output or as an iterator. The private
 * makeClosure helper builds Closure or MemoClosure objects for the closure modes. Temporary locals
 * come from the shared GeneratedMethodInfo, and the PROCESS mode temporarily installs a
 * SequenceOutputter as the compiler's current receiver.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.IndexedValue;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Chain;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonClosure;
import net.sf.saxon.value.SingletonItem;

/**
 * Compile a LetExpression
 */
public class LetExpressionCompiler extends ToIteratorCompiler {

    /**
     * Item form: the action's single result, or whatever compileToItem leaves for an empty result,
     * is what remains on the stack once this method's code has run.
     */
    @Override
    public void compileToItem(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItem");
        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();
        // Leaves the evaluated binding on the operand stack; it has to run before the action is
        // compiled because the action reads the variable back from the context slot.
        compileCommonExpr(compiler, letExpr.getSequence(), letExpr.getEvaluationMode(), letExpr.getNominalReferenceCount());

        // The value is parked in a temporary local because setLocalVariable needs the context and
        // the slot number below it on the stack, so the value must be reloaded after those two are
        // pushed.
        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);
        
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        
        // The slot is filled before any action code runs, so every reference to the let variable
        // inside the action sees the bound value.
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        
        compiler.compileToItem(action);

        // The temporary local is only needed up to the store into the slot, so releasing it here
        // lets later allocations in the same method reuse it.
        methodInfo.releaseLocal(valueRepVar);

    }

    /**
     * Push form: the same binding sequence as compileToItem, but the action writes its results to
     * the current receiver instead of leaving a value on the stack.
     */
    @Override
    public void compileToPush(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToPush");
        LetExpression letExpr = (LetExpression) expression;
        Expression action = letExpr.getAction();
        compileCommonExpr(compiler, letExpr.getSequence(), letExpr.getEvaluationMode(), letExpr.getNominalReferenceCount());

        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);
        
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        
        compiler.compileToPush(action);


    }

    /**
     * Iterator form: after the binding is stored, the action's code leaves a SequenceIterator on
     * the stack.
     */
    @Override
    public void compileToIterator(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {
        final Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "LetExpressionCompiler - compileToItr");
        LetExpression letExpr = (LetExpression) expression;
        
        Expression action = letExpr.getAction();
        compileCommonExpr(compiler, letExpr.getSequence(), letExpr.getEvaluationMode(), letExpr.getNominalReferenceCount());

        int valueRepVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(valueRepVar);
        
        compiler.generateGetContext();
        ga.push(letExpr.getLocalSlotNumber());
        ga.loadLocal(valueRepVar);
        
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        
        compiler.compileToIterator(action);

    }

    /**
     * General compiler which compiles an expression and leaves a Sequence on the stack
     * where the compiled expression is evaluated according to the evaluation mode
     * @param compiler a compiler service
     * @param exp the expression to compile
     * @param evaluationMode the evaluation mode
     * @param refCount the reference count
     * @throws CannotCompileException 
     */
    public static void compileCommonExpr(
            CompilerService compiler,
            Expression exp, 
            int evaluationMode,
            int refCount) throws CannotCompileException {
        
        // Each branch that does not throw leaves exactly one reference on the operand stack, which
        // the callers store or use as a Sequence.
        final Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, exp);
        
        // The evaluation mode comes from ExpressionTool constants, and any mode not handled below
        // reaches the default branch and fails compilation.
        switch (evaluationMode) {
        case ExpressionTool.CALL_EVALUATE_ITEM: {
            // Return an optional item
            visitLineNumber(compiler, ga, exp);
            // compileToItem can leave null when the expression yields nothing, so the following
            // steps replace null with the empty sequence.
            compiler.compileToItem(exp);
            
            LabelInfo notNullLab = methodInfo.newLabel("notNullLab");
            // The duplicate is consumed by the null test; on the non-null path the item stays on
            // the stack as the result, and on the null path it is popped and the EmptySequence
            // singleton is pushed instead.
            ga.dup();
            ga.ifNonNull(notNullLab.label());
            ga.pop();
            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            // Casting to Sequence gives both paths the same stack type where they join at
            // notNullLab.
            ga.checkClass(Sequence.class);
            methodInfo.placeLabel(notNullLab);
            
            break; }

        // UNDECIDED falls through and is treated exactly like ITERATE_AND_MATERIALIZE.
        case ExpressionTool.UNDECIDED:
        case ExpressionTool.ITERATE_AND_MATERIALIZE: {
            // Return a materialized extent
            if (refCount==10000) {
                // When refCount equals 10000, the iterator is wrapped in an IndexedValue instead
                // of a SequenceExtent; new plus dup leaves an uninitialized reference under the
                // iterator so that the constructor consumes it and leaves the finished object.
                visitLineNumber(compiler, ga, exp);
                ga.newInstance(Type.getType(IndexedValue.class));
                ga.dup();
                compiler.compileToIterator(exp);
                ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
            } else {
            
                // Invoke SequenceExtent.makeSequenceExtent

                visitLineNumber(compiler, ga, exp);                                
                // Otherwise the iterator is drained eagerly into a SequenceExtent by the static
                // factory.
                compiler.compileToIterator(exp);
                ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
            }
            break; }

        case ExpressionTool.NO_EVALUATION_NEEDED: {
            // No extra wrapping is needed here, so the expression is compiled straight to a
            // Sequence.
            compiler.compileToSequence(exp);
            break; }

        case ExpressionTool.EVALUATE_VARIABLE: {
            // Return the value of the referenced variable
            if (exp instanceof LocalVariableReference) {
                // Local variable references are read directly from the stack frame's value array
                // at the reference's slot number, without calling through the binding.
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
                ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues");
                ga.push(((LocalVariableReference)exp).getSlotNumber());
                ga.arrayLoad(Type.getType(Sequence.class));
                break;
            }
            // For other variable references, the binding is pushed by allocateStatic and then used
            // as the receiver of evaluateVariable with the current context.
            allocateStatic(compiler, ((VariableReference)exp).getBinding());
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
            break; }

        case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE: {
            // Evaluate the variable, materializing it if it is a Closure
            LabelInfo doneEvalMaterialize = methodInfo.newLabel(
                    "doneEvalMaterialize");

            // Fetches the variable in the same two ways as EVALUATE_VARIABLE before the closure
            // check.
            if (exp instanceof LocalVariableReference) {
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class, "getStackFrame");
                ga.invokeInstanceMethod(StackFrame.class, "getStackFrameValues");
                ga.push(((LocalVariableReference)exp).getSlotNumber());
                ga.arrayLoad(Type.getType(Sequence.class));
            } else {
                allocateStatic(compiler, ((VariableReference)exp).getBinding());
                compiler.generateGetContext();
                
                ga.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
            }
            // The duplicate is consumed by the instance test; a non-Closure value jumps straight
            // to the label and stays on the stack unchanged.
            ga.dup();
            ga.ifNotInstance(Closure.class, doneEvalMaterialize);
            // A Closure is iterated and fully materialized into a SequenceExtent, so consumers
            // receive a fully evaluated value instead of a deferred one.
            ga.checkCast(Type.getType(Closure.class));
            ga.invokeInstanceMethod(Closure.class, "iterate");
            ga.invokeStaticMethod(SequenceExtent.class, "makeSequenceExtent", SequenceIterator.class);
            methodInfo.placeLabel(doneEvalMaterialize);
            
            break; }

        case ExpressionTool.RETURN_EMPTY_SEQUENCE: {
            // Return an empty value
            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            // The cast gives the pushed singleton the Sequence type that callers expect.
            ga.checkClass(Sequence.class);
            break;}

        case ExpressionTool.MAKE_CLOSURE: {
            // Create a closure
            makeClosure(compiler, exp, refCount, ga, methodInfo);

            break; }

        case ExpressionTool.MAKE_MEMO_CLOSURE: {
            // Create a closure, with locally-cached Items
            if (refCount==1) {
                refCount = 10;
            }
            makeClosure(compiler, exp, refCount, ga, methodInfo);

            break; }

        case ExpressionTool.MAKE_SINGLETON_CLOSURE: {
            // Create a single-focus closure
            CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);
            if (compiledExpr==null) {
                throw new CannotCompileException(exp);
            }
            // The SingletonClosure is constructed from the compiled expression, which
            // allocateStatic pushes, and from the current context, giving new/dup/args/constructor
            // order.
            ga.newInstance(Type.getType(SingletonClosure.class));
            ga.dup();

            allocateStatic(compiler, compiledExpr);

            compiler.generateGetContext();
            ga.invokeConstructor(SingletonClosure.class, Expression.class, XPathContext.class);

            break; }

        case ExpressionTool.PROCESS: {
            // Push the result to a SequenceOutputter and take the resulting sequence
            compiler.generateGetContext();
            // The controller is kept in a local because it is needed twice: once to allocate the
            // outputter and once to build its pipeline configuration.
            ga.invokeInstanceMethod(XPathContext.class, "getController");
            int conVar = methodInfo.allocateLocal(Controller.class);
            ga.storeLocal(conVar);
            ga.loadLocal(conVar);
            
            ga.push(20); 
            // allocateSequenceOutputter is called with the constant 20; the dup keeps one copy of
            // the outputter for the setPipelineConfiguration call below.
            ga.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter", int.class);
            ga.dup();
            
            ga.loadLocal(conVar);
            ga.invokeInstanceMethod(Controller.class, "makePipelineConfiguration");
            // The configuration is duplicated so that setHostLanguage can use one copy and the
            // other copy is passed on to the outputter.
            ga.dup();
            ga.push(exp.getHostLanguage());
            ga.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);
            ga.invokeInstanceMethod(SequenceOutputter.class, "setPipelineConfiguration", PipelineConfiguration.class);
            
            // The outputter still on the stack becomes the compiler's new receiver; after this
            // point generateGetReceiver is used to reach it.
            compiler.pushNewReceiverInfo(ga);
            
            compiler.generateGetReceiver();
            // The outputter is opened before the expression's push code runs, and it is closed
            // only after that code has written all of its output.
            ga.invokeInstanceMethod(SequenceOutputter.class, "open");
            
            compiler.compileToPush(exp);
            
            compiler.generateGetReceiver();
            ga.invokeInstanceMethod(SequenceOutputter.class, "close");
            compiler.generateGetReceiver();
            // The collected sequence is read before reset, and it stays on the stack as this
            // branch's result.
            ga.invokeInstanceMethod(SequenceOutputter.class, "getSequence");
            
            compiler.generateGetReceiver();
            // reset runs after the sequence has been taken, so the result already on the stack is
            // not lost.
            ga.invokeInstanceMethod(SequenceOutputter.class, "reset");
            
            // Pairs with pushNewReceiverInfo, so code compiled after this branch targets the
            // receiver that was current before it.
            compiler.popReceiverInfo();
            
            methodInfo.releaseLocal(conVar);
            
            break; }
            
        case ExpressionTool.LAZY_TAIL_EXPRESSION: {
            // In this implementation, if the tail of a sequence gets a base 
            // that is an integer range or a sequence extent, the result
            // will be evaluated eagerly.  If the base is something more complex,
            // a Closure will be returned for later evaluation.
            TailExpression tail = (TailExpression) exp;
            // The tail's base must be a variable reference; the base is evaluated by a recursive
            // call with mode 1 and the same refCount.
            VariableReference vr = (VariableReference)tail.getBaseExpression();
            compileCommonExpr(compiler, vr, 1, refCount);

            // One copy of the base goes into baseVar for the later checks, and the other copy is
            // consumed by the MemoClosure instance test.
            ga.dup();
            int baseVar = methodInfo.allocateLocal(Sequence.class);            
            ga.storeLocal(baseVar);
            LabelInfo notMemoLab = methodInfo.newLabel("notMemoLabel");
            LabelInfo notIntRangeLab = methodInfo.newLabel("notIntRangeLabel");
            LabelInfo notSeqLab = methodInfo.newLabel("notSeqExtLabel");
            LabelInfo end = methodInfo.newLabel("end_LAZY_TAIL_Label");

            // A MemoClosure base is iterated and grounded, and baseVar is overwritten with the
            // grounded value so the range and extent checks below see concrete data.
            ga.ifNotInstance(MemoClosure.class, notMemoLab);
            // Evaluate the memo closure if appropriate
            ga.loadLocal(baseVar);
            ga.invokeInstanceMethod(Sequence.class, "iterate");
            ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
            ga.storeLocal(baseVar);
            methodInfo.placeLabel(notMemoLab);

            // Check if it's an IntegerRange, and if so build the relevant expression
            ga.loadLocal(baseVar);
            // For an IntegerRange base, the new start is rangeStart + tailStart - 1, and the
            // range's end is kept.
            ga.ifNotInstance(IntegerRange.class, notIntRangeLab);
            ga.loadLocal(baseVar);
            ga.checkClass(IntegerRange.class);
            // The duplicate lets getStart and getEnd both be called on the range; after the two
            // stores the stack is empty again.
            ga.dup();
            ga.invokeInstanceMethod(IntegerRange.class, "getStart");
            // Example: range 5 to 9 with a tail start of 3 gives a start of 5 + 2 = 7 and an end
            // of 9.
            ga.push(tail.getStart() - 1L);
            // 96: add
            ga.math(Opcodes.IADD, Type.LONG_TYPE);
            int startVar = methodInfo.allocateLocal(long.class);
            ga.storeLocal(startVar);
            ga.invokeInstanceMethod(IntegerRange.class, "getEnd");
            int endVar = methodInfo.allocateLocal(long.class);
            ga.storeLocal(endVar);
            
            LabelInfo notNELab = methodInfo.newLabel("notNELabel");
            ga.loadLocal(startVar);
            ga.loadLocal(endVar);
            // 154: jump if not equal
            ga.ifCmp(Type.LONG_TYPE, Opcodes.IFNE, notNELab.label());
            ga.loadLocal(endVar);
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.goTo(end);
            methodInfo.placeLabel(notNELab);
            ga.loadLocal(startVar);
            ga.loadLocal(endVar);
            LabelInfo notGTLab = methodInfo.newLabel("notGTLabel");
            // 155: jump if less than
            ga.ifCmp(Type.LONG_TYPE, Opcodes.IFLT, notGTLab.label());
            ga.invokeStaticMethod(EmptySequence.class, "getInstance");
            ga.goTo(end);
            methodInfo.placeLabel(notGTLab);
            // When start < end, a new IntegerRange from start to end is built, for example 7 to 9.
            ga.newInstance(IntegerRange.class);
            ga.dup();
            ga.loadLocal(startVar);
            ga.loadLocal(endVar);
            ga.invokeConstructor(IntegerRange.class, long.class, long.class);
            ga.goTo(end);
            methodInfo.releaseLocal(startVar);
            methodInfo.releaseLocal(endVar);
            ga.goTo(end);
            methodInfo.placeLabel(notIntRangeLab);
            
            // Check if it is a SequenceExtent value and if so build the relevant expression
            ga.loadLocal(baseVar);
            // For a SequenceExtent base, a new extent is built over the same items with offset
            // tailStart - 1 and length length - tailStart + 1, and then reduce is called on it.
            ga.ifNotInstance(SequenceExtent.class, notSeqLab);
            ga.newInstance(SequenceExtent.class);
            ga.dup();
            ga.loadLocal(baseVar);
            ga.checkClass(SequenceExtent.class);
            // The stack shuffle leaves the base and offset in constructor order while a second
            // copy of the base supplies getLength for the count.
            ga.dup();
            ga.push(tail.getStart()-1);
            ga.swap();
            ga.invokeInstanceMethod(SequenceExtent.class, "getLength");
            // Example: a base of length 10 with a tail start of 3 gives offset 2 and count 10 - 3
            // + 1 = 8, covering items 3 through 10.
            ga.push(tail.getStart());
            // 100: subtract
            ga.math(Opcodes.ISUB, Type.INT_TYPE);
            ga.push(1);
            ga.math(Opcodes.IADD, Type.INT_TYPE);
            ga.invokeConstructor(SequenceExtent.class, SequenceExtent.class, int.class, int.class);
            ga.invokeInstanceMethod(SequenceExtent.class, "reduce");
            ga.goTo(end);

            methodInfo.placeLabel(notSeqLab);

            // Any other base falls back to a closure over the whole tail expression; the
            // annotation records the refCount in the generated code.
            visitAnnotation(compiler, "Closure, refCount:" + refCount);
            
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            int configVar =  methodInfo.allocateLocal(Configuration.class);
            ga.storeLocal(configVar);
            
            // The tail expression itself is compiled, not just its base, so the closure
            // re-evaluates the full tail lazily.
            CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);
            if (compiledExpr==null) {
                throw new CannotCompileException(exp);
            }
            ga.loadLocal(configVar);
            allocateStatic(compiler, compiledExpr);
            // As in MAKE_MEMO_CLOSURE, a refCount of 1 is raised to 10 before it is passed to
            // makeClosure.
            refCount = (refCount==1) ? 10 : refCount;
            ga.push(refCount);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Configuration.class, "makeClosure", Expression.class, Integer.TYPE, XPathContext.class);
            // instanceOf consumes the duplicate; a result that is not a Closure jumps to
            // notClosure and is kept as it is.
            ga.dup();

            ga.instanceOf(Type.getType(Closure.class));
            LabelInfo notClosure = methodInfo.newLabel("notclosure");
            ga.ifFalse(notClosure);

            ga.showMessage(compiler, "created closure");
            // The closure is given the compiled expression, a new context taken from the current
            // one as its saved context, and the current context through saveContext, and is then
            // reloaded as the branch result.
            ga.checkClass(Closure.class);

            int closureVar = methodInfo.allocateLocal(Closure.class);
            ga.storeLocal(closureVar);
            ga.loadLocal(closureVar);
            allocateStatic(compiler, compiledExpr);
            visitLineNumber(compiler, ga, exp);
            ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);
            
            ga.loadLocal(closureVar);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newContext");
            ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);

            ga.loadLocal(closureVar);
            allocateStatic(compiler, compiledExpr);
            compiler.generateGetContext();
            
            ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
            ga.loadLocal(closureVar);
            
            // The eager branches and the closure branch all meet at end with one value on the
            // stack, and the cast gives them a common Sequence type.
            methodInfo.placeLabel(notClosure);
            methodInfo.placeLabel(end);
            ga.checkClass(Sequence.class);

            // These locals are released only after every path has merged, because baseVar and
            // closureVar are used on different paths up to that point.
            methodInfo.releaseLocal(configVar);
            methodInfo.releaseLocal(closureVar);            
            methodInfo.releaseLocal(baseVar);
            
            break; } 
            
            case ExpressionTool.SHARED_APPEND_EXPRESSION: {
                // A Block is turned into a Chain over an ArrayList that is pre-sized to the number
                // of children, with one grounded value added per child.
                if (exp instanceof Block) {
                    Block block = (Block) exp;
                    Expression[] children = block.getChildren();
                    
                    // new/dup for the Chain sits below the list, so the list is the constructor
                    // argument once all children have been added.
                    ga.newInstance(Chain.class);
                    ga.dup();
                    ga.newInstance(ArrayList.class);
                    ga.dup();
                    
                    ga.push(children.length);
                    ga.invokeConstructor(ArrayList.class, int.class);
                    
                    
                    for (Expression child : children) {
                        // A child that may return many items is iterated and grounded; the boolean
                        // returned by List.add is popped so that only the list stays on the stack.
                        if (Cardinality.allowsMany(child.getCardinality())) {
                            ga.dup();
                            compiler.compileToIterator(child);
                            ga.invokeStaticMethod(SequenceTool.class, "toGroundedValue", SequenceIterator.class);
                            ga.invokeInstanceMethod(List.class, "add", Object.class);
                            ga.pop();
                        } else {
                            // could be empty or single
                            ga.dup();
                            compiler.compileToItem(child);
                            // For a child that may be empty, a null item pops both the null and
                            // the duplicated list, so nothing is added for it.
                            if (Cardinality.allowsZero(child.getCardinality())) {
                                LabelInfo itemNull = methodInfo.newLabel("itemNull");
                                LabelInfo itemDone = methodInfo.newLabel("itemDone");
                                LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                                ga.dup();
                                ga.ifNull(itemNull.label());
                                        ga.dup();
                                        // An item that is already a GroundedValue is added as it
                                        // is; otherwise it is wrapped in a SingletonItem.
                                        ga.ifInstance(GroundedValue.class, groundedLab);
                                            ga.newInstance(SingletonItem.class);
                                            // dup2, swap, constructor, swap and pop turn the stack
                                            // from list, item, new into list, wrapper, so the
                                            // wrapper is what gets added to the list.
                                            ga.dup2();
                                            ga.swap();
                                            ga.invokeConstructor(SingletonItem.class, Item.class);
                                            ga.swap();
                                            ga.pop();
                                        methodInfo.placeLabel(groundedLab);
                                        ga.invokeInstanceMethod(List.class, "add", Object.class);
                                        ga.pop();
                                    ga.goTo(itemDone.label());
                                methodInfo.placeLabel(itemNull);
                                        ga.pop();
                                        ga.pop();
                                methodInfo.placeLabel(itemDone);    
                            } else {
                                // single
                                ga.dup();
                                LabelInfo groundedLab = methodInfo.newLabel("groundedLab");
                                ga.ifInstance(GroundedValue.class, groundedLab);
                                    ga.newInstance(SingletonItem.class);
                                    ga.dup2();
                                    ga.swap();
                                    ga.invokeConstructor(SingletonItem.class, Item.class);
                                    ga.swap();
                                    ga.pop();
                                methodInfo.placeLabel(groundedLab);
                                ga.invokeInstanceMethod(List.class, "add", Object.class);
                                ga.pop();
                            }
                        }
                    }
                    
                        
                    // Consumes the pending Chain reference and the filled list, leaving the Chain
                    // as the result.
                    ga.invokeConstructor(Chain.class, List.class);
                } else {
                    // A non-Block expression in this mode is compiled directly to a Sequence.
                    compiler.compileToSequence(exp);
                }
                break;
            }

        case ExpressionTool.MAKE_INDEXED_VARIABLE: {
            // Create an indexed value
            ga.newInstance(IndexedValue.class);
            ga.dup();
            compiler.compileToIterator(exp);
            ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
            break; }
            
        default: 
            throw new CannotCompileException(exp);

        }

    }

    /**
     * Generate code that creates a Closure or MemoClosure for the expression
     * @param compiler the compiler service
     * @param exp the expression to compile
     * @param refCount the reference count
     * @param ga the current generator
     * @param methodInfo the current method
     * @throws CannotCompileException
     */
    private static void makeClosure(
            CompilerService compiler,
            Expression exp,
            int refCount,
            final Generator ga,
            GeneratedMethodInfo methodInfo)
            throws CannotCompileException {
        // When refCount equals 10000, Closure.make receives the uncompiled expression, the context
        // and the count, and chooses the closure itself.
        if (refCount == 10000) {
            allocateStatic(compiler, exp);
            compiler.generateGetContext();
            ga.push(refCount);
            ga.invokeStaticMethod(Closure.class, "make", Expression.class, XPathContext.class, Integer.TYPE);
        } else {

            int closureVar = -1;
            // A refCount of 1 builds a plain Closure; any other value builds a MemoClosure. The
            // new instance is stored in a local so it can be reloaded later as the result.
            if (refCount == 1) {
                ga.invokeDefaultConstructor(Closure.class);
                closureVar =  methodInfo.allocateLocal(Closure.class);
            } else {
                ga.invokeDefaultConstructor(MemoClosure.class);
                closureVar =  methodInfo.allocateLocal(MemoClosure.class);
            }

            ga.storeLocal(closureVar);
            ga.loadLocal(closureVar);
            ga.dup();
                        
            // Compiles to a separate iterate-style expression, and a null result aborts
            // compilation.
            CompiledExpression compiledExpr = compiler.compileToByteCode(exp, "", Expression.ITERATE_METHOD);
            if (compiledExpr==null) {
                throw new CannotCompileException(exp);
            }
            allocateStatic(compiler, compiledExpr);
            // dupX1 tucks a copy of the compiled expression under the closure, so that one
            // allocateStatic load serves both setExpression and the later saveContext call.
            ga.dupX1();

            ga.invokeInstanceMethod(Closure.class, "setExpression", Expression.class);

            ga.loadLocal(closureVar);
            compiler.generateGetContext();

            ga.invokeInstanceMethod(XPathContext.class, "newContext");
            // dupX1 keeps the new context on the stack after it is stored as the saved context, so
            // setOriginatingConstructType can be called on it with the constant 2063.
            ga.dupX1();
            
            ga.invokeInstanceMethod(Closure.class, "setSavedXPathContext", XPathContextMajor.class);
            ga.push(2063);
            ga.invokeInstanceMethod(XPathContextMajor.class, "setOriginatingConstructType", int.class);
            compiler.generateGetContext();
            // Uses the closure and compiled expression still left from the earlier dups together
            // with the current context; the stack is then empty, and the closure is reloaded as
            // the result.
            ga.invokeInstanceMethod(Closure.class, "saveContext", Expression.class, XPathContext.class);
            ga.loadLocal(closureVar);   
            methodInfo.releaseLocal(closureVar);
            
        }
    }
}
