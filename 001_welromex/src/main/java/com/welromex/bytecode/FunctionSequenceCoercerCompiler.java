/*
 * Generates JVM bytecode for a FunctionSequenceCoercer expression, which coerces function items to
 * a required function type. For iterator evaluation it builds a small class extending
 * CompiledItemMappingFunction whose mapItem calls CoercedFunction.coerce. That class is cached in
 * the compiler per expression. The emitted code wraps the operand's iterator in an
 * ItemMappingIterator that uses a new instance of the class. For single-item evaluation the coerce
 * call is emitted inline and skipped when the operand yields null. Both paths push the item type,
 * role and visitor in the order of coerce's parameters.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.map.CompiledItemMappingFunction;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.functions.hof.CoercedFunction;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import com.welromex.functions.hof.SpecificFunctionType;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.PrintWriter;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.V1_5;

import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class FunctionSequenceCoercerCompiler extends ToIteratorCompiler
{
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException
    {
        Generator ga = compiler.getCurrentGenerator();
        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer)expression;
        Expression operand = functionCoercer.getBaseExpression();
        // The generated class is stored against the expression, so compiling the same expression
        // again reuses one class instead of generating another.
        Class itemMappingFunction = compiler.getCompiledClass(expression);
        if (itemMappingFunction == null) {
            itemMappingFunction = generateMappingFunction(compiler, functionCoercer);
            compiler.setCompiledClass(expression, itemMappingFunction);
        }
        // new ItemMappingIterator(operandIterator, mappingFunction, true)
        ga.newInstance(ItemMappingIterator.class);
        // One reference to the uninitialized ItemMappingIterator is consumed by the constructor
        // call below, and the duplicate stays on the stack as the result.
        ga.dup();
        compiler.compileToIterator(operand);
        ExpressionCompiler.allocateStatic(compiler, itemMappingFunction);
        // Class.newInstance creates the mapping function at run time through the public
        // no-argument constructor generated below. The cast is needed because newInstance returns
        // Object.
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkCast(Type.getType(CompiledItemMappingFunction.class));
        ga.push(true);
        ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, Boolean.TYPE);

    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException
    {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        LabelInfo end = mi.newLabel("endCoercer");
        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer)expression;
        Expression operand = functionCoercer.getBaseExpression();

        // an empty operand leaves null on the stack and skips the coercion
        compiler.compileToItem(operand);
        // ifNull consumes the duplicate, so on the jump the original null remains as the result
        // and the stack depth at end matches the coerced path.
        ga.dup();
        ga.ifNull(end.label());
        ga.checkCast(Type.getType(FunctionItem.class));
        // These three values must be pushed in this order to line up with coerce's
        // SpecificFunctionType, RoleLocator and TypeCheckerEnvironment parameters.
        allocateStatic(compiler, functionCoercer.getItemType(null));
        allocateStatic(compiler, functionCoercer.getRole());
        allocateStatic(compiler, functionCoercer.getVisitor());
        ga.invokeStaticMethod(CoercedFunction.class, "coerce", FunctionItem.class, SpecificFunctionType.class, RoleLocator.class, TypeCheckerEnvironment.class);
        mi.placeLabel(end);

    }

    private Class<? extends CompiledItemMappingFunction>
        generateMappingFunction(CompilerService compiler, Expression expression) throws CannotCompileException
    {
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The mask clears the sign bit so the suffix is never negative; a hash of -1 (0xffffffff)
        // becomes 2147483647.
        String className = "gen_CompiledItemMappingFunction_" + (expression.hashCode() & 0x7fffffff);
        // The print writer is always created, but it receives a bytecode trace only when display
        // is enabled. It is flushed after mapItem is complete.
        PrintWriter pw = compiler.createPrintWriter(className + ".txt");
        if (compiler.isDisplayByteCode()) {
          cv = new AnnotatedTraceClassVisitor(cv, pw);
        }
        cv.visitSource(expression.getSystemId(), null);
        cv.visit(V1_5, ACC_PUBLIC, className,
                             null, Type.getInternalName(CompiledItemMappingFunction.class),
                             new String[0]);
        // The class writer is registered with the compiler before either method is generated.
        compiler.pushNewClassInfo(className, CompiledItemMappingFunction.class, cw);

        // generate constructor
        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(ACC_PUBLIC, m, null, cv);
        ga.loadThis();
        // The constructor only calls the superclass no-argument constructor, which is what
        // newInstance in compileToIterator relies on.
        ga.invokeConstructor(Type.getType(CompiledItemMappingFunction.class), m);
        ga.returnValue();
        ga.endMethod();

        // generate mapItem method
        Type[] exceptions = new Type[]{Type.getType(XPathException.class)};
        m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
        ga = new Generator(ACC_PUBLIC, m, exceptions, cv);
        // mapItem has no context parameter, so a local slot for an XPathContext is reserved and
        // passed to pushNewMethodInfo as the context variable.
        int contextVar = ga.newLocal(XPathContext.class);

        compiler.pushNewMethodInfo(ga, false, contextVar);
        compiler.getCurrentMethod();
        FunctionSequenceCoercer expr = (FunctionSequenceCoercer)expression;
        // set line number
        visitLineNumber(compiler, ga, expr);
        // Argument 0 is the item being mapped. It gets the same coerce call as compileToItem, but
        // with no null check.
        ga.loadArg(0);
        ga.checkCast(Type.getType(FunctionItem.class));
        allocateStatic(compiler, expr.getItemType(null));
        allocateStatic(compiler, expr.getRole());
        allocateStatic(compiler, expr.getVisitor());
        ga.invokeStaticMethod(CoercedFunction.class, "coerce", FunctionItem.class, SpecificFunctionType.class, RoleLocator.class, TypeCheckerEnvironment.class);
        ga.returnValue();
        ga.endMethod();
        // This pairs with pushNewMethodInfo above and restores the compiler's previous method
        // context.
        compiler.popCurrentMethodInfo();

        pw.flush();


        // visitEnd follows both methods, and only after it is the class verified under a label
        // carrying the expression's line number and then loaded.
        cv.visitEnd();

        verify(cw, "FunctionSequenceCoercer " + expr.getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(cw, className);

    }



}
