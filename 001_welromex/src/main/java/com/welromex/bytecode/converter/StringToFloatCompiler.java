/*
 * Generates bytecode that casts a string operand to xs:float, either as a primitive float or as a
 * FloatValue item. Parsing goes through the configuration's string-to-double converter, and the
 * double result is narrowed to float. A NumberFormatException thrown during the parse is caught
 * and turned into an XPath cast error that quotes the input. compileToItem calls
 * compileToPrimitive and boxes the float with FloatValue.makeFloatValue. As in the other string
 * converters, an empty-capable operand must use an OnEmpty.UnwindAndJump so the item form can
 * yield null.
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
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;

/**
 * Compile an expression that casts a string to a float
 */
public class StringToFloatCompiler extends ConverterCompiler {

    public StringToFloatCompiler() {}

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

        ExpressionCompiler.visitAnnotation(compiler, "StringToFloatConverter-Item");

        // An empty operand jumps to returnEmpty, which pushes null. The non-empty path boxes the
        // float and jumps to end, so exactly one reference, a FloatValue or null, is left on the
        // stack.
        if (allowsEmpty) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, CharSequence.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // TODO: avoid boxing
            ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
            ga.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            // TODO: avoid boxing
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        CastExpression cast = (CastExpression)expression;
        final Expression base = cast.getBaseExpression();
        final AtomicType targetType = cast.getTargetType();
        cast.getConverter();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType(th);           // TODO: get the most specific type
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "StringToFloatConverter-Primitive");

        // Precondition: an operand that may be empty needs an UnwindAndJump strategy; any other
        // strategy throws IllegalArgumentException.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(base, CharSequence.class, onEmpty);

        // The string is kept in a local so that the handler can include it in the error message.
        final int strValue = methodInfo.allocateLocal(CharSequence.class);

        ga.storeLocal(strValue);
        // Unlike the double converter, the receiver and the argument are pushed before L0, so only
        // the stringToNumber call and the narrowing lie inside the try range.
        ExpressionCompiler.allocateStatic(compiler, compiler.getConfiguration().getConversionRules().getStringToDoubleConverter());
        ga.loadLocal(strValue);

        LabelInfo L0 = methodInfo.newLabel("L0_castExpr");
        LabelInfo L1 = methodInfo.newLabel("L1_castExpr");
        LabelInfo L2 = methodInfo.newLabel("L2_castExpr");
        LabelInfo done = methodInfo.newLabel("doneCast");

        ga.visitTryCatchBlock(L0, L1, L2, "java/lang/NumberFormatException");

        methodInfo.placeLabel(L0);
        ga.invokeInstanceMethod(StringToDouble.class, "stringToNumber", CharSequence.class);
        // The JVM double-to-float conversion rounds to the nearest float; for example, "0.1"
        // becomes 0.1f, and a value beyond the float range, such as 1e40, becomes float infinity.
        ga.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);

        methodInfo.placeLabel(L1);
        // A successful parse leaves the float on the stack and skips the handler.
        ga.goTo(done.label());

        methodInfo.placeLabel(L2);
        // Code at L2 runs only when a NumberFormatException is caught, and it raises FORG0001 with
        // the message prefix followed by the original string.
        ExpressionCompiler.throwXPathException(compiler, new MessageBuilder() {
            @Override
            public void buildMessage() {
                ga.push("Cannot cast string to float: ");
                ga.loadLocal(strValue);
                ga.invokeInstanceMethod(CharSequence.class, "toString");
                ga.concatenateStrings(2);
            }
        }, "FORG0001", cast, false);
        methodInfo.placeLabel(done);

        // The slot is freed after done, because the handler above reads it.
        methodInfo.releaseLocal(strValue);


    }
}
