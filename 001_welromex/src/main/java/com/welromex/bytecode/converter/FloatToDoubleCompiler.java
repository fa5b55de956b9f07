/*
 * Emits bytecode for a cast from a float to a double. compileToPrimitive compiles the operand as a
 * float and widens it with a float-to-double cast. compileToItem first allocates a DoubleValue and
 * duplicates its reference. It then lets compileToPrimitive place the double above them, so the
 * DoubleValue(double) constructor can consume it. When the cast admits an empty result, the two
 * references are listed on the unwind stack given to OnEmpty.UnwindAndJump, so an empty operand
 * can drop them and yield null.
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
import net.sf.saxon.value.DoubleValue;

public class FloatToDoubleCompiler extends ConverterCompiler {

    public FloatToDoubleCompiler() {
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Item");
        // The new object and its duplicate must sit below the argument; the constructor consumes
        // one reference and the duplicate remains as the result.
        ga.newInstance(DoubleValue.class);
        ga.dup();
        if (allowsEmpty) {
            final LabelInfo empty = methodInfo.newLabel("returnEmpty");
            // There is one entry per DoubleValue reference now on the operand stack, telling the
            // handler what to unwind before it jumps to empty.
            final Stack<Class> classStack = new Stack<Class>();
            classStack.push(DoubleValue.class);
            classStack.push(DoubleValue.class);
            OnEmpty.UnwindAndJump unwindAndJump = new OnEmpty.UnwindAndJump(classStack, empty);
            final LabelInfo end = methodInfo.newLabel("end");
            // compileToPrimitive's widening cast leaves a double, which matches the Double.TYPE
            // constructor below.
            compileToPrimitive(compiler, expr, float.class, unwindAndJump);
            ga.invokeConstructor(DoubleValue.class, new Class[]{Double.TYPE});
            // With both references consumed by the constructor, their entries are removed so the
            // unwind record matches the operand stack again.
            unwindAndJump.getUnwindStack().pop();
            unwindAndJump.getUnwindStack().pop();
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // Only the unwind jump reaches here, with the two references already dropped; null
            // stands for the empty result and matches the one reference the other path leaves.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // RETURN_NULL ends the generated method with null on an empty operand, so no unwind
            // record is built here.
            compileToPrimitive(compiler, expr, float.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(DoubleValue.class, new Class[]{Double.TYPE});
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Primitive");

        // An empty-capable cast has no double to produce when empty, so control must be diverted
        // by an UnwindAndJump handler; other handlers are refused.
        if (allowsEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump))
                throw new IllegalArgumentException();

        compiler.compileToPrimitive(sourceExpr, float.class, onEmpty);
        // Widening is exact: 0.1f becomes 0.10000000149011612, the float's precise value, not 0.1.
        ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
    }
}
