/*
 * Emits bytecode for a cast from a float to a string. compileToPrimitive compiles the operand as a
 * float and formats it with FloatValue.floatToString into a CharSequence. It adds toString only
 * when exactly String is required. compileToItem calls compileToPrimitive with CharSequence as the
 * required class and wraps the text using StringValue.makeStringValue. If the cast admits an empty
 * result, an empty operand gives null through a local jump; otherwise RETURN_NULL ends the
 * generated method with null.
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
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

public class FloatToStringCompiler extends ConverterCompiler {

    public FloatToStringCompiler() {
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToStringConverter-Item");
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            final LabelInfo end = methodInfo.newLabel("end");
            // The UnwindAndJump reaches the operand through compileToPrimitive, so an empty
            // operand bypasses floatToString and makeStringValue.
            compileToPrimitive(compiler, expr, CharSequence.class,
                    new OnEmpty.UnwindAndJump(empty));
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // null is the empty result; like the string path, it leaves one reference on the stack
            // where the two paths meet at end.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToStringConverter-Primitive");

        // An empty-capable cast is compiled only with an UnwindAndJump handler, which diverts
        // control when the operand is empty; any other handler is rejected before code is emitted.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
            throw new IllegalArgumentException();

        compiler.compileToPrimitive(sourceExpr, float.class, onEmpty);
        // floatToString consumes the float as is, with no widening to double, and leaves a
        // CharSequence.
        ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
        // This is an identity test on the class: only String.class adds toString. compileToItem
        // asks for CharSequence, so makeStringValue receives the CharSequence unchanged.
        if (requiredClass == String.class)
            ga.invokeInstanceMethod(CharSequence.class, "toString");
    }
}
