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
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Casts any atomic value to xs:string by taking its string value.
 */
public class AnyTypeToStringConverterCompiler extends ConverterCompiler {

    public AnyTypeToStringConverterCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "AnyTypeToStringConverter-Item");
        // An empty operand leaves null, the empty result, so makeStringValue only receives a value.
        LabelInfo empty = methodInfo.newLabel("returnEmpty");
        LabelInfo end = methodInfo.newLabel("end");
        compileToPrimitive(compiler, expression, CharSequence.class, new OnEmpty.UnwindAndJump(empty));
        generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        generator.goTo(end);
        methodInfo.placeLabel(empty);
        generator.pushNull();
        methodInfo.placeLabel(end);
    }

    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                  Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType(typeHierarchy);

        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        LabelInfo end = methodInfo.newLabel("endAnyTypeToStr");
        LabelInfo notNull = methodInfo.newLabel("notNull");

        ExpressionCompiler.visitAnnotation(compiler, "AnyTypeToStringConverter-Primitive");

        // An empty operand is handled as onEmpty asks
        compiler.compileToItem(base);
        // The item is duplicated so the null test leaves the original on the stack; on the empty
        // path that copy is popped and the onEmpty action taken.
        generator.dup();
        generator.ifNonNull(notNull.label());
        ExpressionCompiler.handleEmptyStringResult(onEmpty, generator, methodInfo, end);

        methodInfo.placeLabel(notNull);
        generator.checkClass(AtomicValue.class);
        generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
        // getStringValueCS returns a CharSequence; it is converted to String only when the caller
        // asked for String.
        if (requiredClass == String.class) {
            generator.invokeInstanceMethod(CharSequence.class, "toString");
        }
        methodInfo.placeLabel(end);
    }
}
