/*
 * Compiles a cast from xs:boolean to xs:float. compileToPrimitive evaluates the boolean operand
 * and branches to push 1.0f for true or 0.0f for false, and compileToItem wraps that float with
 * FloatValue.makeFloatValue. If the cast allows an empty operand, compileToItem passes an
 * UnwindAndJump to a label that pushes null, and compileToPrimitive rejects any other handler in
 * that case.
 */
package com.welromex.bytecode.converter;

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

public class BooleanToFloatCompiler extends ConverterCompiler {

    public BooleanToFloatCompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expression)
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
        // The empty and end labels exist only when the cast's cardinality allows an empty operand.
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // Empty input jumps to the empty label and skips makeFloatValue, so the item result is
            // null.
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(empty));
            generator.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
            generator.goTo(end);
            methodInfo.placeLabel(empty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // When the operand can never be empty, the float goes straight to makeFloatValue and
            // no labels are used.
            compileToPrimitive(compiler, expression, boolean.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
            
        }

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
        // Checked while compiling: with an empty operand possible, only UnwindAndJump is accepted,
        // and any other handler raises IllegalArgumentException.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        // compileBooleanOperand leaves a boolean on the stack, and ifTrue below consumes it.
        compileBooleanOperand(compiler, base, allowsEmpty, onEmpty);



        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo makeItem = methodInfo.newLabel("makeitem");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // Each branch pushes one float, so both paths meet at castEnd with the same stack shape:
        // false gives 0.0f and true gives 1.0f.
        generator.ifTrue(isTrue);
        generator.push(0f);
        generator.goTo(end);

        methodInfo.placeLabel(isTrue);
        generator.push(1f);
        generator.goTo(end);
        methodInfo.placeLabel(end);

    }
}
