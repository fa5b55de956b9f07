/*
 * Emits bytecode for a cast from a double to a string. compileToPrimitive compiles the operand as
 * a double and formats it with DoubleValue.doubleToString, which yields a CharSequence. It adds a
 * toString call only when the caller asked for String. compileToItem reuses compileToPrimitive
 * with CharSequence as the required class, so no toString is emitted, and then wraps the text with
 * StringValue.makeStringValue. When the cast admits an empty result, an empty operand yields null
 * in place of a string item.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.StringValue;

public class DoubleToStringCompiler extends ConverterCompiler {

    public DoubleToStringCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expr)
            throws CannotCompileException {
        CastExpression castExpr = (CastExpression) expr;
        Expression sourceExpr = castExpr.getBaseExpression();
        AtomicType targetPrimitiveType = castExpr.getTargetType();
        castExpr.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType) sourceExpr.getItemType(th);
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Item");
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            final LabelInfo end = methodInfo.newLabel("end");
            // Passing the whole cast, not its operand, reuses compileToPrimitive; its
            // UnwindAndJump sends an empty operand straight to the empty label, past
            // makeStringValue.
            compileToPrimitive(compiler, expr, CharSequence.class,
                    new OnEmpty.UnwindAndJump(empty));
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // null stands for the empty result; it also matches the one reference the other path
            // leaves, so the stack agrees at end.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // RETURN_NULL lets an empty operand end the generated method with null, so no labels
            // are needed here.
            compileToPrimitive(compiler, expr, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }

    }

    public void compileToPrimitive(CompilerService compiler, Expression expr, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression castExpr = (CastExpression) expr;
        Expression sourceExpr = castExpr.getBaseExpression();
        AtomicType targetPrimitiveType = castExpr.getTargetType();
        castExpr.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType) sourceExpr.getItemType(th);
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToStringConverter-Primitive");

        // An empty-capable cast is compiled only with an UnwindAndJump handler, which diverts
        // control when the operand is empty; any other handler is rejected with
        // IllegalArgumentException before code is emitted.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
                throw new IllegalArgumentException();

        compiler.compileToPrimitive(sourceExpr, double.class, onEmpty);
        ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
        // This is an identity test on the class. Only exactly String.class adds the conversion;
        // CharSequence or any other class keeps the CharSequence from doubleToString.
        if (requiredClass == String.class)
            ga.invokeInstanceMethod(CharSequence.class, "toString");
    }
}
