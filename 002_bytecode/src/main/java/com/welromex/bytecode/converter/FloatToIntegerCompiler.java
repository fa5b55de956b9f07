package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * Compiles a cast to integer like the double version, except that the operand is compiled as a
 * primitive float and widened first.
 */
public class FloatToIntegerCompiler extends ConverterCompiler {


    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression exp = (CastExpression)expression;
        Expression me = exp.getBaseExpression();
        exp.getTargetType();
        exp.getConverter();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType fromType = (AtomicType)me.getItemType(th);
        boolean allowsEmpty = Cardinality.allowsZero(exp.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "FloatToIntegerConverter-Item");

        // Both paths meet at "end" with one reference on the stack: the converted value, or null
        // for an empty operand.
        if (allowsEmpty) {
            // An empty sequence is allowed: an empty operand jumps to returnEmpty,
            // so the result of the cast is null.
            LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            // An empty operand unwinds its own stack before jumping to returnEmpty, so the null
            // pushed there gives the same stack height as the non-empty path.
            compiler.compileToPrimitive(me, float.class, new OnEmpty.UnwindAndJump(returnEmpty));
            // The integer conversion takes only a double. Widening float to double is exact (2.5f
            // becomes 2.5), so the cast result is unchanged.
            generator.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            generator.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            generator.goTo(end);
            methodInfo.placeLabel(returnEmpty);
            generator.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // If the operand may not be empty, compile it using the
            // OnEmpty.RETURN_NULL strategy. At the end, we have the
            // result of the cast on top of the stack.
            compiler.compileToPrimitive(me, float.class, OnEmpty.RETURN_NULL);
            generator.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
            generator.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }
       
    }
    

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, 
  		   Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
    	
    CastExpression exp = (CastExpression)expression;
    Expression me = exp.getBaseExpression();
    Generator generator = compiler.getCurrentGenerator();
    boolean allowsEmpty = Cardinality.allowsZero(exp.getCardinality());
    ExpressionCompiler.visitAnnotation(compiler, "DoubleToIntegerConverter-Primitive");
    
    // If the cast allows an empty sequence, then the caller MUST supply an
    // UnwindAndJump strategy, so that an empty operand transfers control to
    // the caller's label. In all cases the caller's strategy is passed on
    // to the operand, and the casting function is applied to its value.

    if (allowsEmpty && onEmpty instanceof OnEmpty.UnwindAndJump == false) {
        throw new IllegalArgumentException();
    }
    compiler.compileToPrimitive(me, float.class, onEmpty);
    // The callback takes a double, so the float is widened exactly before the call, as in
    // compileToItem.
    generator.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
    generator.invokeStaticMethod(Callback.class, "doubleToIntegerOrError", double.class);
   
    }
}
