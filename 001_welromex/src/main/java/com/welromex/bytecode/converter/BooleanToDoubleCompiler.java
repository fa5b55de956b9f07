/*
 * Compiles a cast from xs:boolean to xs:double. compileToPrimitive leaves a Java double on the
 * stack, 1.0 for true and 0.0 for false, and compileToItem wraps it as a DoubleValue through
 * makeDoubleValue. When the cast allows an empty operand, compileToPrimitive accepts only an
 * UnwindAndJump handler. compileToItem supplies one whose label pushes null as the empty result.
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
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

public class BooleanToDoubleCompiler extends ConverterCompiler {

    public BooleanToDoubleCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToDoubleConverter-Item");
        // An empty operand is possible only when the cast's cardinality allows zero items, and
        // only then are the extra labels needed.
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // On empty input, control jumps to the empty label and so skips makeDoubleValue, which
            // never sees a missing double.
            compileToPrimitive(compiler, expression, double.class, new OnEmpty.UnwindAndJump(empty));
            generator.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
            generator.goTo(end);
            methodInfo.placeLabel(empty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // When no empty case is possible, the primitive double flows straight into
            // makeDoubleValue.
            compileToPrimitive(compiler, expression, double.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
        }

    }

    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                   Class requiredJavaClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();


        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToDoubleConverter-Primitive");
        // Checked while compiling: any other handler kind is rejected with
        // IllegalArgumentException before any code for the operand is emitted.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        // compileBooleanOperand leaves the operand's boolean value on the stack. The ifTrue branch
        // below consumes it.
        compileBooleanOperand(compiler, base, allowsEmpty, onEmpty);
        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // The boolean operand is consumed by the branch, and each path pushes one
        // double, e.g. true gives 1.0d.
        generator.ifTrue(isTrue);
        generator.push(0d);
        generator.goTo(end);
        methodInfo.placeLabel(isTrue);
        generator.push(1d);
        generator.goTo(end);
        methodInfo.placeLabel(end);

    }

}
