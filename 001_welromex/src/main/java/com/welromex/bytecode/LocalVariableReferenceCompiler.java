package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.value.SingletonItem;

/**
 * Generates bytecode for a reference to a local variable
 */
public class LocalVariableReferenceCompiler extends ToIteratorCompiler {

    /**
     * Generate code to compute the expression as an item
     * @param compiler Environment for compilation
     * @param expression Expression to compile
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          If not supported or compilation errors occur
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LocalVariableReference-Item - " + varRef.getDisplayName());
        visitLineNumber(compiler, ga, expression);

        int localSlot = varRef.getSlotNumber();
        LabelInfo notInstance = methodInfo.newLabel("notInstance");
        LabelInfo end = methodInfo.newLabel("endLVar");
        compiler.generateGetContext();
        ga.push(localSlot);
        // evaluateLocalVariable returns a Sequence. A value that is already an Item is only cast,
        // and anything else is reduced with SequenceTool.asItem.
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
        // The value is duplicated so that one copy survives the instance test on either path.
        ga.dup();
        ga.ifNotInstance(Item.class, notInstance);
        ga.checkClass(Item.class);
        ga.goTo(end);

        methodInfo.placeLabel(notInstance);
        ga.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);

        visitAnnotation(compiler, "LocalVariableReferenceCompiler, localSlotNumber: " + localSlot);
        methodInfo.placeLabel(end);
    }

    /**
     * Generate code to push the expression value to the current receiver
     * @param compiler Environment for compilation
     * @param expression Expression to compile
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          If not supported or compilation errors occur
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference)expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "LocalVariableReference-Push - " + varRef.getDisplayName());
        visitLineNumber(compiler, ga, expression);
        int localSlot = varRef.getSlotNumber();
        compiler.generateGetContext();
        ga.push(localSlot);
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
        LabelInfo notInstance = methodInfo.newLabel("notInstance");
        // The value is held in a local because it is tested, possibly replaced by a wrapper, and
        // then reloaded.
        int actualVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(actualVar);
        // A node value is wrapped in a SingletonItem
        ga.loadLocal(actualVar);
        ga.instanceOf(Type.getType(NodeInfo.class));
        // Mode 153 jumps when the instanceof result is zero, that is, when the value is not a
        // NodeInfo.
        ga.ifZCmp(Opcodes.IFEQ, notInstance.label());
        ga.newInstance(Type.getType(SingletonItem.class));
        ga.dup();
        ga.loadLocal(actualVar);
        ga.checkClass(NodeInfo.class);
        ga.invokeConstructor(SingletonItem.class, Item.class);
        // The wrapper overwrites the local, so the code after the label sees either the original
        // value or its SingletonItem.
        ga.storeLocal(actualVar);
        methodInfo.placeLabel(notInstance);
        ga.loadLocal(actualVar);
        // Cast for interface
        ga.checkClass(Sequence.class);
        compiler.generateGetContext();
        ga.push(varRef.getLocationId());
        // The location id from the reference is passed so that SequenceTool.process receives it
        // along with the value and context.
        ga.invokeStaticMethod(SequenceTool.class, "process", Sequence.class, XPathContext.class, int.class);
        // The local is released only after its last load.
        methodInfo.releaseLocal(actualVar);
    }

    /**
     * Generate code to compute expression as iterator
     * @param compiler Environment for compilation
     * @param expression Expression to compile
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          If not supported or compilation errors occur
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        LocalVariableReference varRef = (LocalVariableReference)expression;
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "LocalVariableReference-Itr - " + varRef.getDisplayName());
        visitLineNumber(compiler, ga, expression);
        int localSlot = varRef.getSlotNumber();
        compiler.generateGetContext();
        ga.push(localSlot);
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
        // Every value, single items included, is iterated through Sequence.iterate, with no
        // singleton special case.
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }

}
