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
        ExpressionCompiler.visitAnnotation(compiler, "AnyTypeToStringConverter-Item");
        // The primitive code below always leaves a non-null CharSequence, with empty input giving
        // the zero-length string, so makeStringValue always receives a value.
        compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
        generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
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

        // An empty operand yields the zero-length string
        compiler.compileToItem(base);
        // The item is duplicated so the null test leaves the original on the stack; on the empty
        // path that copy is popped and replaced by "".
        generator.dup();
        generator.ifNonNull(notNull.label());
        generator.pop();
        generator.push("");
        generator.goTo(end);

        methodInfo.placeLabel(notNull);
        generator.checkClass(AtomicValue.class);
        generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
        // getStringValueCS returns a CharSequence; it is converted to String only when the caller
        // asked for String, and the empty path already pushes a String.
        if (requiredClass == String.class) {
            generator.invokeInstanceMethod(CharSequence.class, "toString");
        }
        methodInfo.placeLabel(end);
    }
}
