/*
 * Generates bytecode that casts a string operand to xs:double, either as a primitive double or as
 * a DoubleValue item. compileToPrimitive evaluates the base expression to a CharSequence and keeps
 * it in a local. It then calls the configuration's StringToDouble converter inside a try range
 * whose NumberFormatException handler raises an XPath cast error that names the string.
 * compileToItem reuses compileToPrimitive and boxes the result with DoubleValue.makeDoubleValue.
 * An empty-capable operand requires an OnEmpty.UnwindAndJump, which compileToItem supplies so that
 * the empty case yields null.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * Compile a cast-to-double expression when the source is a string
 */
public class StringToDoubleCompiler extends ConverterCompiler {

    public StringToDoubleCompiler() {}

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        final Expression base = cast.getBaseExpression();
        final AtomicType targetType = cast.getTargetType();
        cast.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType(th);           // TODO: get the most specific type
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "StringToDoubleConverter-Item");

        // The empty case jumps to returnEmpty and pushes null, while the normal path boxes the
        // double and skips over it, so end is reached with one reference: a DoubleValue or null.
        if (allowsEmpty) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, double.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // TODO: avoid boxing
            ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
            ga.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            // TODO: avoid boxing
            compileToPrimitive(compiler, expression, double.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class);
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        final Expression base = cast.getBaseExpression();
        final AtomicType targetType = cast.getTargetType();
        cast.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType(th);           // TODO: get the most specific type
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "StringToDoubleConverter-Primitive");

        // Precondition: if the cast admits an empty operand, the caller must supply an
        // UnwindAndJump target; otherwise IllegalArgumentException is thrown.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(base, CharSequence.class, onEmpty);
        final int strVar = ga.newLocal(CharSequence.class);
        // The string is stored so that the handler can still quote it after the parse has consumed
        // its stack copy.
        ga.storeLocal(strVar);

        LabelInfo L0 = methodInfo.newLabel("L0_castExpr");
        LabelInfo L1 = methodInfo.newLabel("L1_castExpr");
        LabelInfo L2 = methodInfo.newLabel("L2_castExpr");
        LabelInfo done = methodInfo.newLabel("doneCast");

        // Any NumberFormatException thrown between L0 and L1 transfers control to L2, so the label
        // placement below must keep the converter call inside that range.
        ga.visitTryCatchBlock(L0, L1, L2, "java/lang/NumberFormatException");

        methodInfo.placeLabel(L0);
        // This pushes the configuration's string-to-double converter as the receiver of
        // stringToNumber, beneath the string argument loaded next.
        ExpressionCompiler.allocateStatic(compiler, compiler.getConfiguration().getConversionRules().getStringToDoubleConverter());
        ga.loadLocal(strVar);

        ga.invokeInstanceMethod(StringToDouble.class, "stringToNumber", CharSequence.class);

        methodInfo.placeLabel(L1);
        // A successful parse leaves the double on the stack and jumps past the handler code.
        ga.goTo(done.label());

        methodInfo.placeLabel(L2);
        // The handler turns the exception into an XPath error with code FORG0001; for example, the
        // input "abc" gives the message "Cannot cast string to double: abc".
        ExpressionCompiler.throwXPathException(compiler, new MessageBuilder() {
            @Override
            public void buildMessage() {
                ga.push("Cannot cast string to double: ");
                ga.loadLocal(strVar);
                ga.invokeInstanceMethod(CharSequence.class, "toString");
                ga.concatenateStrings(2);
            }
        }, "FORG0001", cast, false);
        methodInfo.placeLabel(done);
        // The local is released after done, because the handler code reads it.
        methodInfo.releaseLocal(strVar);
    }
}
