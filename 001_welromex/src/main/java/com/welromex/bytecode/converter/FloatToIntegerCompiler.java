/*
 * Emits bytecode that turns a float operand into an integer by widening it to double and reusing
 * the double-based conversions. compileToItem compiles the operand through the CompilerService and
 * widens it. It then wraps the value with IntegerValue.makeIntegerValue and asAtomic, leaving an
 * item, or null when the cast admits an empty result and the operand is empty. compileToPrimitive
 * widens the same way and calls Callback.doubleToIntegerOrError. Neither method calls the other,
 * so a change to the conversion has to be made in both.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * Compiles a cast from a float to an integer.
 */
public class FloatToIntegerCompiler extends ConverterCompiler {

    public FloatToIntegerCompiler() {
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
        // An empty-capable cast selects the labelled branching below; otherwise the straight-line
        // form is emitted.
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "FloatToIntegerConverter-Item");
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            final LabelInfo end = methodInfo.newLabel("end");
            // The handler jumps to empty when the operand is empty, skipping the widening and the
            // conversion.
            compiler.compileToPrimitive(sourceExpr, float.class, new OnEmpty.UnwindAndJump(empty));
            // makeIntegerValue takes a double; for example, 3.75f widens to exactly 3.75 before
            // conversion.
            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            // asAtomic unwraps the ConversionResult into the atomic value, raising an error if it
            // holds a failure.
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // null is the empty result and keeps one reference on the stack where both paths meet
            // at end.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // RETURN_NULL makes an empty operand end the generated method with null, so no labels
            // are created.
            compiler.compileToPrimitive(sourceExpr, float.class, OnEmpty.RETURN_NULL);
            ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");

        }
    }

    public void compileToPrimitive(CompilerService compiler, Expression expr, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression castExpr = (CastExpression) expr;
        Expression sourceExpr = castExpr.getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        boolean allowsEmpty = Cardinality.allowsZero(castExpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "FloatToIntegerConverter-Primitive");
        // A cast that allows an empty result needs an UnwindAndJump handler, which is passed on to
        // the operand, so an empty operand never reaches the conversion.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }
        // Forwarding onEmpty lets an empty operand leave before the widening and the callback run.
        compiler.compileToPrimitive(sourceExpr, float.class, onEmpty);
        // The callback takes a double; widening is exact.
        ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
        ga.invokeStaticMethod(Callback.class, "doubleToIntegerOrError", double.class);
    }

}
