/*
 * Generates bytecode that casts a string operand to xs:boolean, either as a primitive on the
 * operand stack or as a boxed BooleanValue item. compileToItem reuses compileToPrimitive and then
 * boxes the result through BooleanValue.get. compileToPrimitive evaluates the base expression to a
 * CharSequence and parses it with Callback.booleanFromString, raising an XPath error when the
 * parse reports failure. When the cast's cardinality allows an empty operand, the empty case must
 * go through an OnEmpty.UnwindAndJump so that the item form can push null at a label of its own.
 */
package com.welromex.bytecode.converter;

import org.objectweb.asm.Opcodes;
import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.Callback;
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
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a cast-to-boolean expression when the operand is a string
 */
public class StringToBooleanCompiler extends ConverterCompiler {

    public StringToBooleanCompiler() {}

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

        ExpressionCompiler.visitAnnotation(compiler, "StringToBooleanConverter-Item");

        // If the operand may be empty, the primitive code jumps to returnEmpty on empty input. The
        // success path boxes its value and jumps over pushNull, so both paths reach end with
        // exactly one reference on the stack: a BooleanValue or null.
        if (allowsEmpty) {
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // TODO: avoid boxing
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            ga.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            // TODO: avoid boxing
            compileToPrimitive(compiler, expression, int.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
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

        ExpressionCompiler.visitAnnotation(compiler, "StringToBooleanConverter-Primitive");


        // Precondition: an empty-capable operand needs a jump target, so any other OnEmpty
        // strategy is rejected with IllegalArgumentException before the operand's code is emitted.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }
        LabelInfo notEmpty = methodInfo.newLabel("notEmpty_cast");
        LabelInfo end = methodInfo.newLabel("castEnd");


        compiler.compileToPrimitive(base, CharSequence.class, onEmpty);
        // The string is kept in a local so that the failure message can quote it; it is stored and
        // reloaded at once because the parse call consumes the stack copy.
        final int strVar = ga.newLocal(CharSequence.class);
        ga.storeLocal(strVar);
        ga.loadLocal(strVar);
        ga.invokeStaticMethod(com.welromex.bytecode.util.Callback.class, "booleanFromString", CharSequence.class);
        // booleanFromString yields an int in which a negative value marks a string that is not a
        // valid boolean. The dup keeps one copy as the result, because IFGE consumes the other;
        // for example, 1 branches to end and leaves 1 (true), while -1 falls through.
        ga.dup();
        ga.ifZCmp(Opcodes.IFGE, end.label());   // value >= zero, ie success
        // On failure, the remaining copy of the negative code is dropped before the error is
        // raised.
        ga.pop();
        // The message is concatenated at run time from the fixed prefix and the offending string,
        // and the error carries code FORG0001.
        ExpressionCompiler.throwXPathException(compiler, new MessageBuilder() {
            @Override
            public void buildMessage() {
                ga.push("Cannot cast string to boolean: ");
                ga.loadLocal(strVar);
                ga.invokeInstanceMethod(CharSequence.class, "toString");
                ga.concatenateStrings(2);
            }
        }, "FORG0001", cast, false);
        methodInfo.placeLabel(end);
        // The slot is released only after end, because the failure path emitted above reads it.
        methodInfo.releaseLocal(strVar);


    }
}
