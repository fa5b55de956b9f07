/*
 * Generates bytecode that casts a string operand to xs:integer, producing only the item form.
 * compileToItem compiles the base expression to a CharSequence and converts it with
 * IntegerValue.stringToInteger. It then unwraps the ConversionResult with asAtomic and narrows the
 * reference to IntegerValue. compileToPrimitive emits nothing and throws CannotCompileException.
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
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * Compile a cast-to-integer expression when the operand is a string
 */
public class StringToIntegerCompiler extends ConverterCompiler {

    public StringToIntegerCompiler() {}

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

        ExpressionCompiler.visitAnnotation(compiler, "StringToIntegerConverter-Item");

        // When the operand may be empty, the base's code jumps to returnEmpty, which pushes null.
        // The converted value jumps to end instead, so both paths leave one reference.
        if (allowsEmpty) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compiler.compileToPrimitive(base, CharSequence.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // The CharSequence on the stack is the argument; stringToInteger returns a
            // ConversionResult, not a primitive.
            ga.invokeStaticMethod(IntegerValue.class, "stringToInteger", CharSequence.class);
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            // asAtomic is declared to return an atomic value, so a checkcast is needed before the
            // reference can be treated as an IntegerValue.
            ga.checkClass(IntegerValue.class);
            ga.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            // TODO: avoid boxing
            compiler.compileToPrimitive(base, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(IntegerValue.class, "stringToInteger", CharSequence.class);
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            ga.checkClass(IntegerValue.class);
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;

        // No primitive form is generated for this cast; the exception reports that to the caller
        // for every input.
        throw new CannotCompileException();
    }
}
