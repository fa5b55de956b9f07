/*
 * Emits bytecode for a cast from a float to a boolean. compileToPrimitive compiles the operand as
 * a float and branches on it to leave a primitive boolean: false for zero of either sign and for
 * NaN, true for any other value. compileToItem calls compileToPrimitive and boxes the result with
 * BooleanValue.get. When the cast admits an empty result, an empty operand leaves null instead;
 * otherwise RETURN_NULL ends the generated method with null.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class FloatToBooleanCompiler extends ConverterCompiler {

    public FloatToBooleanCompiler() {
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToBooleanConverter-Item");
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            final LabelInfo end = methodInfo.newLabel("end");
            // The UnwindAndJump is forwarded to the operand, so an empty operand jumps to empty
            // without passing through the branches or BooleanValue.get.
            compileToPrimitive(compiler, expr, float.class, new OnEmpty.UnwindAndJump(empty));
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // Pushing null gives both paths one reference on the stack where they meet at end.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compiler, expr, float.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToBooleanConverter-Primitive");

        // A boolean primitive cannot represent emptiness, so an empty-capable cast needs an
        // UnwindAndJump handler; any other handler gets IllegalArgumentException.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
                throw new IllegalArgumentException();

        compiler.compileToPrimitive(sourceExpr, float.class, onEmpty);
        final LabelInfo checkNaN = methodInfo.newLabel("checkForNaN");
        final LabelInfo isTrue = methodInfo.newLabel("isTrue_cast");
        final LabelInfo end = methodInfo.newLabel("castEnd");
        // The comparison consumes this copy, leaving the original for the NaN test on the non-zero
        // branch.
        ga.dup();
        ga.push(0.0f);
        // 154 = IFNE: a non-zero value still has to be checked for NaN
        ga.ifCmp(Type.FLOAT_TYPE, Opcodes.IFNE, checkNaN.label());
        // The value equals 0.0f here, including -0.0f, which compares equal to it. The leftover
        // copy is dropped and false is pushed, so 0.0f gives false.
        ga.pop();
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(checkNaN);
        // Reached for non-zero values and for NaN, since NaN compares unequal to 0.0f; isNaN
        // consumes the remaining copy.
        ga.invokeStaticMethod(Float.class, "isNaN", float.class);
        // A non-NaN value such as 2.5f jumps to isTrue; NaN falls through to false.
        ga.ifFalse(isTrue);
        ga.push(false);
        ga.goTo(end);
        methodInfo.placeLabel(isTrue);
        ga.push(true);
        // Every path arrives here with exactly one boolean on the stack and nothing left of the
        // operand.
        methodInfo.placeLabel(end);
    }
}
