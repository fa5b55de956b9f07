/*
 * Compiles a "castable as list type" test into bytecode that leaves one boolean on the stack.
 * compileToBoolean emits inline code that handles an empty operand, then computes the typed value
 * of the operand's string value against the list type. That result is passed to an
 * effectiveBooleanValue(SequenceIterator) method on the generated class. generateMethod emits that
 * method, which reads the iterator to its end and returns true, or returns false if an
 * XPathException is thrown on the way. Every path joins at one end label with exactly one boolean
 * on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.CastableToList;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for a CastableToList expression in a boolean context. Compiled code:
 * <p/>
 * <ul>
 * <li>Evaluate the argument as a single item
 * <li>If the argument is empty return the "allow-empty" setting
 * <li>Otherwise get the typed value of its string value against the list type
 * <li>If typed validation fails return false
 * <li>If typed validation succeeds, return true
 * </ul>
 */

public class CastableToListCompiler extends ToBooleanCompiler {

    public CastableToListCompiler() {
    }


    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastableToList castableExpr = (CastableToList)expression;
        Expression operand = castableExpr.getBaseExpression();
        ListType targetType = castableExpr.getTargetType();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CastableToList-boolean");


        LabelInfo notNullLab = methodInfo.newLabel("NotNull-CastableList");
        LabelInfo end = methodInfo.newLabel("end-CastableList");
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        // Leaves the operand's single item on the stack; the null check below treats null as the
        // empty sequence.
        compiler.compileToItem(operand);

        // item on top of stack
        ga.checkClass(AtomicValue.class);
        ga.dup(); // stack : value value
        // The dup is needed because ifNonNull consumes one copy; the other copy is either popped
        // on the empty path or kept as the receiver's argument.
        ga.ifNonNull(notNullLab.label());
        ga.pop();
        // For an empty operand the result is the constant allow-empty flag, so no typed-value work
        // is done.
        ga.push(castableExpr.isAllowEmpty());
        ga.goTo(end);
        methodInfo.placeLabel(notNullLab);
        // stack : value
        allocateStatic(compiler, targetType);
        // Swaps so the list type sits under the value; after getStringValueCS the stack is: list
        // type, string value, which matches the receiver-then-argument order of getTypedValue.
        ga.swap();
        ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");


        NamespaceResolver nsResolver = castableExpr.getNamespaceResolver();
        if (nsResolver != null) {
            allocateStatic(compiler, nsResolver);
        } else {
            // With no namespace resolver, a null is pushed in its place so the argument count and
            // order of getTypedValue still line up.
            ga.push((String)null);
        }

        allocateStatic(compiler, rules);

        ga.invokeInstanceMethod(SimpleType.class, "getTypedValue", CharSequence.class, NamespaceResolver.class, ConversionRules.class);
        // Pushes this and swaps it under the typed-value result so the instance call on
        // GeneratedCode gets its receiver first.
        ga.loadThis();
        ga.swap();
        try {


            ga.invokeInstanceMethod(GeneratedCode.class, "effectiveBooleanValue", SequenceIterator.class);
        } catch (AssertionError e) {
            // ignore
        }

        // Hands this compiler and the expression to the compiler service, so that an
        // effectiveBooleanValue body is emitted on the generated class, as generateMethod below
        // shows.
        compiler.addNewMethod(this, expression);
        methodInfo.placeLabel(end);


    }

    public void generateMethod(CompilerService compiler, Expression expression, ClassVisitor cv) {
        Method method =
                Method.getMethod("boolean effectiveBooleanValue(net.sf.saxon.om.SequenceIterator)");
        Type[] exceptions = {Type.getType(XPathException.class)};
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, method, exceptions, cv);
        // Pushing a new method info makes getCurrentMethod return this method's info, so locals
        // and labels below belong to it; popCurrentMethodInfo at the end restores the caller's.
        compiler.pushNewMethodInfo(ga, false, 0);
        visitLineNumber(compiler, ga, expression);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        int seqVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.loadArg(0);
        ga.storeLocal(seqVar);

        LabelInfo end = methodInfo.newLabel("end-CastableList");
        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo handler = methodInfo.newLabel("L2");

        // The protected range runs from tryStart to tryEnd and covers every next() call, so a
        // failure raised while the typed value is iterated reaches the handler.
        ga.visitTryCatchBlock(tryStart,
                              tryEnd,
                              handler,
                              "net/sf/saxon/trans/XPathException");
        methodInfo.placeLabel(tryStart);

        LabelInfo loopLab = methodInfo.placeNewLabel("while_CastableList");
        ga.loadLocal(seqVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // Loops until next() returns null; items are only read, never kept.
        ga.ifNull(tryEnd.label());
        // not null, so goto loop
        ga.goTo(loopLab);

        methodInfo.placeLabel(tryEnd);
        ga.push(true);
        ga.goTo(end.label());

        methodInfo.placeLabel(handler);
        // validation failed: discard the exception and return false
        visitAnnotation(compiler, "Catch");
        // On entry to the handler the exception is on the stack; it is replaced by false and falls
        // through to the shared return.
        ga.pop();
        ga.push(false);
        methodInfo.placeLabel(end);
        ga.returnValue();


        try {
            // A failure in endMethod is printed to standard error and not rethrown.
            ga.endMethod();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("*** end method failed");
        }

        compiler.popCurrentMethodInfo();

    }

}
