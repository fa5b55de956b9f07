/*
 * Compiles a Saxon for-expression to JVM bytecode in three modes: push, loop and iterator. Push
 * and loop modes emit an inline loop. The loop pulls items from the compiled base iterator and
 * binds each one to the range variable's slot in the XPathContext. When a position variable
 * exists, it also binds a 1-based counter as an Int64Value, then emits the action. Iterator mode
 * mostly wraps the base iterator in a MappingIterator or ItemMappingIterator. Its mapping function
 * is a class generated once per expression, extending ForSequenceMappingAction or
 * ForItemMappingAction, instantiated reflectively and given the current context through
 * setContext.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.ForItemMappingAction;
import com.welromex.bytecode.map.ForSequenceMappingAction;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.LoopBodyGenerator;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.PrintWriter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class ForExpressionCompiler extends ToIteratorCompiler {

    /**
     * Method to compile an instruction in push mode. The parent code must have made a method and
     * method call on the current generator for the method laid out, and must dispose of the result that the code pushes
     */

    public void compileToPush(
            final CompilerService compiler, Expression expression) throws CannotCompileException {

        // The casts require a ForExpression; any other expression fails with ClassCastException
        // while compiling, not at run time.
        Expression sequence = ((ForExpression) expression).getSequence();
        Expression action = ((ForExpression) expression).getAction();
        int slotNum = ((ForExpression) expression).getLocalSlotNumber();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ForExpression-push");

        // pslot stays -1 without a position variable, and the later pslot >= 0 test then skips all
        // position binding.
        int pslot = -1;
        PositionVariable positionVariable = ((ForExpression) expression).getPositionVariable();
        int positionVar = -1;
        if (positionVariable != null) {
            pslot = positionVariable.getLocalSlotNumber();
            // The position counter lives in a JVM local starting at 1, so the first item is bound
            // to position 1 and the third to 3.
            positionVar = methodInfo.allocateLocal(int.class);
            ga.push(1);
            ga.storeLocal(positionVar);
        }
        compiler.compileToIterator(sequence);
        // compileToIterator leaves the base iterator on the operand stack; storing it in a local
        // lets every pass of the loop reload it.
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        LabelInfo done = methodInfo.newLabel("doneFor");
        // The loop label is placed here, before next(), so each goTo(loop) fetches the following
        // item; done is only created now and placed after the loop.
        LabelInfo loop = methodInfo.placeNewLabel("loopFor");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // One copy of the item is consumed by the null test; the other stays for binding, or is
        // popped at done when next() returned null.
        ga.dup();   // value, value
        ga.ifNull(done.label());    // value
        compiler.generateGetContext();  //value, context
        ga.swap();  // context, value
        // Pushing the slot and swapping turns the stack context, value into context, slot, value,
        // the argument order setLocalVariable(int, Sequence) needs.
        ga.push(slotNum);  // values for setLocalVariable
        ga.swap();
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        if (pslot >= 0) {
            compiler.generateGetContext();
            ga.push(pslot);
            ga.loadLocal(positionVar);
            // makeIntegerValue takes a long, so the int counter is widened first.
            ga.cast(Type.getType(int.class), Type.getType(long.class));
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            // The increment comes after binding, so the value just bound is this item's position
            // and the next item gets one more.
            ga.iinc(positionVar, 1);
        }

        // The action is emitted once inside the loop, so it runs once per base item with the
        // variables bound above.
        compiler.compileToPush(action);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        // Removes the null left on the stack by the dup when the iterator was exhausted.
        ga.pop();
        methodInfo.releaseLocal(iterVar);
    }

    /**
     * Method to compile an instruction in loop mode. The parent code must have made a method and
     * method call on the current generator for the method laid out, and must dispose of the result that the code generates
     */

    public void compileToLoop(
            final CompilerService compiler, Expression expression, final LoopBodyGenerator loopBody) throws CannotCompileException {
        // The action's static cardinality decides how the caller's loop body is wrapped before
        // being placed inside the for loop.
        final Expression action = ((ForExpression) expression).getAction();
        // An action yielding exactly one item is evaluated to a single value of the class the loop
        // body expects, and the body then runs once per base item.
        if (action.getCardinality() == StaticProperty.EXACTLY_ONE) {
            LoopBodyGenerator actionLoop = new LoopBodyGenerator() {
                public void generateLoopBody(CompilerService compiler) throws CannotCompileException {
                    // The expected class picks the compile call: Item gives an item, the boolean
                    // primitive gives a boolean, and any other class gives a primitive, with null
                    // returned on empty.
                    if (loopBody.getExpectedItemClass() == Item.class) {
                        compiler.compileToItem(action);
                    } else if (loopBody.getExpectedItemClass() == Boolean.TYPE) {
                        compiler.compileToBoolean(action);
                    } else {
                        compiler.compileToPrimitive(action, loopBody.getExpectedItemClass(), OnEmpty.RETURN_NULL);
                    }
                    loopBody.generateLoopBody(compiler);
                }
            };

            compileToActionLoop(compiler, expression, actionLoop);
        } else if (action.getCardinality() == StaticProperty.ALLOWS_ZERO_OR_ONE) {

            LoopBodyGenerator actionLoop = new LoopBodyGenerator() {
                public void generateLoopBody(CompilerService compiler) throws CannotCompileException {
                    Generator ga = compiler.getCurrentGenerator();
                    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
                    LabelInfo returnNull = methodInfo.newLabel("returnNull");
                    LabelInfo end = methodInfo.newLabel("endLoopBody");
                    if (loopBody.getExpectedItemClass() == Item.class) {
                        LabelInfo notEmpty = methodInfo.newLabel("notEmpty");
                        compiler.compileToItem(action);
                        // The item is duplicated so the null test keeps a copy; a null copy is
                        // popped before jumping, so the stack is balanced at returnNull.
                        ga.dup();
                        ga.ifNonNull(notEmpty.label());
                        ga.pop();
                        ga.goTo(returnNull);
                        methodInfo.placeLabel(notEmpty);
                    } else if (loopBody.getExpectedItemClass() == Boolean.TYPE) {
                        // The boolean case has no empty branch, so the body always runs.
                        compiler.compileToBoolean(action);
                    } else {
                        // For other primitive classes, an empty action unwinds its partial stack
                        // and jumps to returnNull instead of yielding a value.
                        compiler.compileToPrimitive(action, loopBody.getExpectedItemClass(), new OnEmpty.UnwindAndJump(returnNull));
                    }
                    loopBody.generateLoopBody(compiler);
                    ga.goTo(end);
                    // returnNull and end mark the same spot, so both the skipped and the completed
                    // paths continue into the outer loop's jump back.
                    methodInfo.placeLabel(returnNull);
                    methodInfo.placeLabel(end);
                }
            };
            compileToActionLoop(compiler, expression, actionLoop);
        } else {
            // An action that may yield several items is itself compiled as a loop nested inside
            // the for loop, calling the caller's body for each of its items.
            LoopBodyGenerator actionLoop = new LoopBodyGenerator() {
                public void generateLoopBody(CompilerService compiler) throws CannotCompileException {
                    compiler.compileToLoop(action, loopBody);
                }
            };
            compileToActionLoop(compiler, expression, actionLoop);
        }
    }

    /**
     * Same loop skeleton as compileToPush, except that each pass runs the given loop body
     * generator instead of pushing the action's output.
     */
    private void compileToActionLoop(
            final CompilerService compiler, Expression expression, final LoopBodyGenerator loopBody) throws CannotCompileException {
        Expression base = ((ForExpression) expression).getSequence();
        int slotNum = ((ForExpression) expression).getLocalSlotNumber();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ForExpression-loop");
        int pslot = -1;
        PositionVariable positionVariable = ((ForExpression) expression).getPositionVariable();
        int positionVar = -1;
        if (positionVariable != null) {
            pslot = positionVariable.getLocalSlotNumber();
            positionVar = methodInfo.allocateLocal(int.class);
            ga.push(1);
            ga.storeLocal(positionVar);
        }
        compiler.compileToIterator(base);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        LabelInfo done = methodInfo.newLabel("doneFor");
        LabelInfo loop = methodInfo.placeNewLabel("loopFor");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();   // value, value
        ga.ifNull(done.label());    // value
        compiler.generateGetContext();  //value, context
        ga.swap();  // context, value
        ga.push(slotNum);
        ga.swap();
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        if (pslot >= 0) {
            compiler.generateGetContext();
            ga.push(pslot);
            ga.loadLocal(positionVar);
            ga.cast(Type.getType(int.class), Type.getType(long.class));
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            ga.iinc(positionVar, 1);
        }

        // The wrapped body comes from compileToLoop, so any cardinality checks it contains run per
        // base item.
        loopBody.generateLoopBody(compiler);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();
        // The iterator local is freed for reuse once the loop's code is fully emitted.
        methodInfo.releaseLocal(iterVar);
    }

    /**
     * Method to compile an instruction in iterate mode. The parent code must have made a method and
     * method call on the current generator for the method laid out, and must dispose of the result that the code pushes
     */

    public void compileToIterator(
            CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Expression sequence = ((ForExpression) expression).getSequence();
        Expression action = ((ForExpression) expression).getAction();
        visitAnnotation(compiler, "Forexpression-itr");
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        int localSlotNum = ((ForExpression) expression).getLocalSlotNumber();


        // A mapping iterator is used when the base may hold several items or a position must be
        // counted; otherwise the single item is bound inline below.
        if (Cardinality.allowsMany(sequence.getCardinality()) || (((ForExpression) expression).getPositionVariable() != null)) {
            // MappingIterator is used when the action may give several items per base item;
            // ItemMappingIterator is used when it gives at most one.
            if (Cardinality.allowsMany(action.getCardinality())) {
                // new plus dup keeps an uninitialized reference under the constructor arguments
                // pushed next, and invokeConstructor consumes that reference.
                ga.newInstance(MappingIterator.class);
                ga.dup();
                compiler.compileToIterator(sequence);

                // The generated mapping class is looked up by expression, so compiling the same
                // for-expression again reuses the class instead of generating another.
                Class mappingActionClass = compiler.getCompiledClass(expression);
                if (mappingActionClass == null) {
                    mappingActionClass = generateSequenceMappingAction(compiler, (ForExpression)expression, action, localSlotNum);
                    compiler.setCompiledClass(expression, mappingActionClass);
                }

                // The Class object is handed to allocateStatic, instantiated reflectively with
                // newInstance, and cast to the mapping base type so setContext can be invoked.
                allocateStatic(compiler, mappingActionClass);
                ga.invokeInstanceMethod(Class.class, "newInstance");
                ga.checkClass(ForSequenceMappingAction.class);
                // One reference is consumed by setContext and the other stays as the
                // MappingFunction argument of the constructor.
                ga.dup();
                compiler.generateGetContext();
                ga.invokeInstanceMethod(ForSequenceMappingAction.class, "setContext", XPathContext.class);

                ga.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
            } else {
                ga.newInstance(ItemMappingIterator.class);
                ga.dup();
                compiler.compileToIterator(sequence);

                Class mappingActionClass = compiler.getCompiledClass(expression);
                if (mappingActionClass == null) {
                    mappingActionClass = generateItemMappingAction(compiler, (ForExpression)expression, action, localSlotNum);
                    compiler.setCompiledClass(expression, mappingActionClass);
                }

                allocateStatic(compiler, mappingActionClass);
                ga.invokeInstanceMethod(Class.class, "newInstance");
                ga.checkClass(ForItemMappingAction.class);
                ga.dup();
                compiler.generateGetContext();
                ga.invokeInstanceMethod(ForItemMappingAction.class, "setContext", XPathContext.class);

                // The third constructor argument is true only when the action's cardinality
                // forbids empty; for example, EXACTLY_ONE gives true.
                ga.push(!Cardinality.allowsZero(action.getCardinality()));
                ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class,
                        ItemMappingFunction.class, boolean.class);
            }
        } else {
            // the sequence has at most one item, so there will be no need for a mapping action

            compiler.compileToItem(sequence);
            // The item is duplicated so the null check keeps one copy; null means an empty base.
            ga.dup();   //item, item
            LabelInfo nullLabel = methodInfo.newLabel("nullLabel");
            LabelInfo endLabel = methodInfo.newLabel("endLabel");
            ga.ifNull(nullLabel.label());  //item
            compiler.generateGetContext();  //value, context
            ga.swap();  // context, value
            // This branch runs only without a position variable, so only the range variable is
            // bound.
            int slotNumber = ((ForExpression) expression).getLocalSlotNumber();

            ga.push(slotNumber);  // values for setLocalVariable
            ga.swap();
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            // The action's iterator, evaluated with the item bound, becomes the result for a
            // non-empty base.
            compiler.compileToIterator(action);
            ga.goTo(endLabel);
            methodInfo.placeLabel(nullLabel);
            // Drops the null copy so that only the empty iterator object is left as the result.
            ga.pop();
            allocateStatic(compiler, EmptyIterator.emptyIterator());
            methodInfo.placeLabel(endLabel);
        }
    }

    /**
     * Builds and loads a class whose map(Item) binds the item, and optionally the position, into
     * the context, then returns the action's iterator.
     */
    public static Class generateSequenceMappingAction(CompilerService compiler, ForExpression expression, Expression action, int slotNumber) throws CannotCompileException {

        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The name combines the line number with a compiler-supplied unique number, so two
        // for-expressions on one line get distinct class names.
        String className = "gen_ForSequenceMappingAction_line" + expression.getLineNumber() +"_" + compiler.getUniqueNumber();
        PrintWriter pw = compiler.createPrintWriter(className + ".txt");

        // The trace visitor wraps the writer only when bytecode display is on; the print writer is
        // created and flushed either way.
        if (compiler.isDisplayByteCode()) {
            cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        cv.visitSource(expression.getSystemId(), null);

        // The class targets Java 1.5, is public, extends ForSequenceMappingAction and lists no
        // interfaces.
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/bytecode/map/ForSequenceMappingAction", new String[0]);

        Method m;

        // Registers the class being built with the compiler before its methods are compiled.
        compiler.pushNewClassInfo(className, ForSequenceMappingAction.class, cw);

        // Create the constructor method

        m = Method.getMethod("void <init> ()");
        // The constructor only calls the superclass no-argument constructor.
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, null, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(ForSequenceMappingAction.class), m);
        ga.returnValue();
        ga.endMethod();

        // Create the map() method

        m = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.om.Item)");
        Type[] exceptions = new Type[]{Type.getType(XPathException.class)};
        ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
        // This local is passed to pushNewMethodInfo as the method's context variable; the code
        // below reads the context from it.
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);

        compiler.getCurrentMethod();

        visitLineNumber(compiler, ga, expression);

        // Create the local context

        ga.loadThis();
        // Loads the context field that compileToIterator set through setContext, so map()
        // evaluates against the caller's context.
        ga.getField(Type.getType(ForSequenceMappingAction.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);

        PositionVariable positionVariable = expression.getPositionVariable();
        int pslot = expression.getPositionVariable() == null ? -1 : positionVariable.getLocalSlotNumber();

        ga.loadLocal(contextVar);
        ga.push(slotNumber);
        // Argument 0 is the item passed to map, stored as the range variable.
        ga.loadArg(0);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        if (pslot >= 0) {
            ga.loadLocal(contextVar);
            ga.push(pslot);
            // this is duplicated so one reference reads position and one writes it back; after
            // ADD, dupX1 keeps the new value for binding. If the field holds 2, it becomes 3 and 3
            // is bound.
            ga.loadThis();
            ga.dup();
            ga.getField(Type.getType(ForSequenceMappingAction.class), "position", Type.getType(int.class));
            ga.push(1);
            ga.math(Generator.ADD, Type.INT_TYPE);
            ga.dupX1();
            ga.putField(Type.getType(ForSequenceMappingAction.class), "position", Type.getType(int.class));
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        // The action's iterator is left on the stack as map's return value.
        compiler.compileToIterator(action);

        ga.returnValue();
        ga.endMethod();

        compiler.popCurrentMethodInfo();

        pw.flush();
        cv.visitEnd();

        // The class is verified before loading, with a message naming the source line.
        verify(cw, "For expression at line " + expression.getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(cw, className);
    }

    /**
     * Same as generateSequenceMappingAction, except that mapItem returns the action's single item,
     * or whatever compileToItem yields on empty.
     */
    private Class generateItemMappingAction(CompilerService compiler, ForExpression expression, Expression action, int slotNumber) throws CannotCompileException {

        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        PrintWriter pw = compiler.createPrintWriter("gen_ForItemMappingAction_" + compiler.getUniqueNumber() + ".txt");

        if (compiler.isDisplayByteCode()) {
            cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        int lineNumber = expression.getLineNumber();
        // Line numbers of zero or below are shown as 0; for example, -1 gives a name containing
        // line0.
        String className = "gen_ForItemMappingAction_line" + (lineNumber > 0 ? lineNumber : 0) +"_" + compiler.getUniqueNumber();

        cv.visitSource(expression.getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/bytecode/map/ForItemMappingAction", new String[0]);

        Method m;

        compiler.pushNewClassInfo(className, ForItemMappingAction.class, cw);

        // Create the constructor method

        m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, null, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(ForItemMappingAction.class), m);
        ga.returnValue();
        ga.endMethod();

        // Create the mapItem() method

        m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
        Type[] exceptions = new Type[]{Type.getType(XPathException.class)};
        ga = new Generator(Opcodes.ACC_PUBLIC, m, exceptions, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitLineNumber(compiler, ga, expression);

        // Prints a message when the argument item is null, then shows the argument; either way,
        // execution continues at the binding code.
        LabelInfo itemNotNull = methodInfo.newLabel("itemNotNull");
        ga.loadArg(0);
        ga.ifNonNull(itemNotNull.label());
        ga.showMessage(compiler, "Item is null");
        methodInfo.placeLabel(itemNotNull);
        ga.showObjectVariable(compiler, "itemArg", 0);

        // Create the local context

        ga.loadThis();
        ga.getField(Type.getType(ForItemMappingAction.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);

        PositionVariable positionVariable = expression.getPositionVariable();
        int pslot = expression.getPositionVariable() == null ? -1 : positionVariable.getLocalSlotNumber();

        ga.loadLocal(contextVar);
        ga.push(slotNumber);
        ga.loadArg(0);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        if (pslot >= 0) {
            ga.loadLocal(contextVar);
            ga.push(pslot);
            ga.loadThis();
            ga.dup();
            ga.getField(Type.getType(ForItemMappingAction.class), "position", Type.getType(int.class));
            ga.push(1);
            ga.math(Generator.ADD, Type.INT_TYPE);
            ga.dupX1();
            ga.putField(Type.getType(ForItemMappingAction.class), "position", Type.getType(int.class));
            ga.cast(Type.INT_TYPE, Type.LONG_TYPE);
            ga.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        // The action is compiled to one item, left on the stack as mapItem's return value.
        compiler.compileToItem(action);

        ga.showMessage(compiler, "Returning");
        ga.returnValue();
        ga.endMethod();

        compiler.popCurrentMethodInfo();

        pw.flush();
        cv.visitEnd();

        verify(cw, "For expression at line " + expression.getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(cw, className);
    }

}
