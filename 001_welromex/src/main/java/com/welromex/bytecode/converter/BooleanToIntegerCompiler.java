/*
 * Compiles a cast from xs:boolean to xs:integer. compileToPrimitive leaves the Java int 1 for true
 * or 0 for false. compileToItem widens that int to long and wraps it with
 * Int64Value.makeIntegerValue. When the cast allows an empty operand, compileToItem hands
 * compileToPrimitive an UnwindAndJump whose label pushes null, and compileToPrimitive refuses any
 * other handler in that case.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class BooleanToIntegerCompiler extends ConverterCompiler {

    public BooleanToIntegerCompiler() {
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
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToIntegerConverter-Item");
        // The empty-handling labels are created only when the cast's cardinality allows zero
        // items.
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // The UnwindAndJump here is built with a new, empty Stack<Class> together with the
            // empty label. Empty input reaches that label and yields null instead of an integer
            // item.
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(new Stack<Class>(), empty));
            // makeIntegerValue takes a long, so the int on the stack is widened first. For
            // example, true becomes 1 and then 1L before it is wrapped.
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
            generator.goTo(end);
            methodInfo.placeLabel(empty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // When the operand can never be empty, the widening and wrapping follow directly with
            // no labels.
            compileToPrimitive(compiler, expression, boolean.class, OnEmpty.RETURN_NULL);
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
            generator.invokeStaticMethod(Int64Value.class, "makeIntegerValue", long.class);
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
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToIntegerConverter-Primitive");
        // Checked while compiling: if the cast allows empty input, only an UnwindAndJump handler
        // is accepted, and anything else raises IllegalArgumentException.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        // compileBooleanOperand leaves the operand's boolean on the stack for the ifTrue test
        // below.
        compileBooleanOperand(compiler, base, allowsEmpty, onEmpty);
        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo makeItem = methodInfo.newLabel("makeitem");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // ifTrue consumes the boolean. Each branch then pushes a single int, 0 for false and 1 for
        // true, so both paths join at castEnd with one int on the stack.
        generator.ifTrue(isTrue);
        generator.push(0);
        generator.goTo(end);

        methodInfo.placeLabel(isTrue);
        generator.push(1);
        generator.goTo(end);
        methodInfo.placeLabel(end);

    }
}
