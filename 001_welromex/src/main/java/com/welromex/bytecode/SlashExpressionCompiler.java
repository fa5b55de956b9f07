/*
 * Generates bytecode for a path expression, where a controlling expression supplies context items
 * and a controlled expression is evaluated against each of them. compileToIterator builds a
 * ContextMappingIterator over a new minor context whose current iterator is the controlling
 * iterator. Its mapping function is a separate class, which generateMappingFunction writes,
 * verifies, loads and instantiates at compile time. compileToPush instead emits an inline loop
 * that advances the controlling iterator and emits the controlled expression's push code for each
 * item, with no generated class.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.CompiledContextMappingFunction;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.PrintWriter;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class SlashExpressionCompiler extends ToIteratorCompiler {
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression start = ((ContextSwitchingExpression) expression).getControllingExpression();
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "SlashExpressionCompiler-Iterator");

        visitLineNumber(compiler, generator, expression);
        // After the dup the stack holds two references to the uninitialized iterator; one is
        // consumed by the constructor call at the end and the other remains as the result.
        generator.newInstance(ContextMappingIterator.class);
        generator.dup();
        // Next we add the code we need to construct the context mapping function
        CompiledContextMappingFunction contextMapFunc = generateMappingFunction(compiler,
                ((ContextSwitchingExpression) expression).getControlledExpression());
        // The mapping function is compiled and instantiated now, and allocateStatic emits code
        // that pushes that instance as the first constructor argument.
        allocateStatic(compiler, contextMapFunc);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");

        // The stack is now iterator, iterator, function, context, context; setCurrentIterator
        // consumes the second context together with the compiled iterator, which leaves the first
        // context as the constructor's second argument.
        generator.dup();

        // It then compiles the Iterator on which the mapping function subsequently
        // will operate, for example if the expression is a[1]/b/c it compiles a[1] to an
        // iterator

        compiler.compileToIterator(start);

        //  and sets the iterator as the current iterator in the minor context

        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);

		//  and instantiates a ContextMappingIterator with the given mapping function

        generator.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);
    }

    public static CompiledContextMappingFunction generateMappingFunction(
            CompilerService compiler, Expression step) throws CannotCompileException {
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The unique number keeps class names distinct when several slash expressions each
        // generate a class.
        String className = "gen_SlashContextMappingFunction_" + compiler.getUniqueNumber();

        // The writer is created for every class, but it receives a trace only when bytecode
        // display is on.
        PrintWriter pw = compiler.createPrintWriter(className + ".txt");
        if (compiler.isDisplayByteCode()) {
            cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        Type classType = Type.getType("Lcom/welromex/bytecode/map/CompiledContextMappingFunction;");

        cv.visitSource(step.getSystemId(), null);
        // The generated class extends CompiledContextMappingFunction and declares no interfaces.
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/bytecode/map/CompiledContextMappingFunction", new String[0]);
        compiler.pushNewClassInfo(className, CompiledContextMappingFunction.class, cw);
        // A public no-argument constructor is required because the class is instantiated through
        // newInstance below.
        Method method = Method.getMethod("void <init> ()");
        Generator generator = new Generator(Opcodes.ACC_PUBLIC, method, null, cv);
        // call the super constructor (CompiledContextMappingFunction);
        generator.loadThis();
        generator.invokeConstructor(classType, method);
        generator.returnValue();
        generator.endMethod();
        Type[] exceptions = new Type[]{Type.getType(net.sf.saxon.trans.XPathException.class)};
        // map is the only other method, and its body is the step compiled to an iterator and
        // evaluated against the context passed in.
        method = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.expr.XPathContext)");
        visitAnnotation(compiler, "SlashExpressionCompiler - map");
        generator = new Generator(Opcodes.ACC_PUBLIC, method, exceptions, cv);
        // Makes map the current method, so compileToIterator(step) emits into it;
        // popCurrentMethodInfo restores the outer method afterwards.
        compiler.pushNewMethodInfo(generator, true, 0);
        visitLineNumber(compiler, generator, step);
        compiler.compileToIterator(step);
        generator.returnValue();
        generator.endMethod();
        compiler.popCurrentMethodInfo();
        pw.flush();
        cv.visitEnd();
        // The class is verified before it is loaded, with the step's line number in the label.
        verify(cw, "Step expression at line " + step.getLineNumber(), compiler.isDebugByteCode());
        Class mappingFunction = compiler.makeClass(cw, className);
        try {
            // Any failure to instantiate is rethrown as a CannotCompileException for the step,
            // with the original message.
            return (CompiledContextMappingFunction) mappingFunction.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CannotCompileException(step, e.getMessage());
        }
    }

    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression select = ((ContextSwitchingExpression) expression).getControllingExpression();
        Expression action = ((ContextSwitchingExpression) expression).getControlledExpression();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SlashExpressionCompiler-Push");
        visitLineNumber(compiler, generator, expression);

        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        // The minor context is kept in its own local so that the loop and the action can use it.
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        visitAnnotation(compiler, "SlashExpressionCompiler - newMinorContext");
        generator.storeLocal(context2Var);
        compiler.compileToIterator(select);
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        // The same iterator object is stored here and installed as the context's current iterator,
        // so advancing it in the loop also advances the iterator the context holds.
        generator.storeLocal(iterVar);
        generator.loadLocal(context2Var);
        generator.loadLocal(iterVar);
        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "SlashExpressionCompiler - setCurrentIterator");

        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", SequenceIterator.class);

        // Between this push and the matching pop, the action is compiled with context2Var recorded
        // as the context variable.
        methodInfo.pushContextVariableInfo(context2Var, false);

        LabelInfo forEachDone = methodInfo.newLabel("forEachDone");
        LabelInfo loop = methodInfo.placeNewLabel("forEachLoop");

        generator.loadLocal(iterVar);
        generator.showObjectVariable(compiler, "forEachSelectIterator", iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        // The item returned by next is discarded, and a null ends the loop.
        generator.ifNull(forEachDone.label());
        visitAnnotation(compiler, "SlashExpressionCompiler - compileAction");
        // The action's push code is emitted once, inside the loop body, and runs once for each
        // item.
        compiler.compileToPush(action);
        generator.goTo(loop);
        methodInfo.placeLabel(forEachDone);
        // The pop comes after the loop, so code compiled after this expression is no longer
        // compiled against context2Var.
        methodInfo.popContextVariableInfo();
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(iterVar);
    }
}
