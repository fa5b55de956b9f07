/*
 * Generates bytecode for casting an integer expression to a float. compileToPrimitive computes the
 * operand as a long and narrows it when its range fits a long. Otherwise it reads the
 * IntegerValue's double value and narrows that to float. compileToItem wraps the result: it
 * allocates a FloatValue, duplicates the reference, computes the float, and calls the float
 * constructor. For an optional cast, an empty source pops the two references through the unwind
 * handler and the result is null.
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
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;

public class IntegerToFloatCompiler extends ConverterCompiler {
	public IntegerToFloatCompiler(){
	}

     /**
      * Leaves a FloatValue item, or null when an optional cast's source is empty.
      */
     public void compileToItem(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expr)
             throws CannotCompileException {
   	
       CastExpression cast = (CastExpression) expr;
       Expression sourceExpr = cast.getBaseExpression();
       cast.getTargetType();
       cast.getConverter();
       Generator generator = compiler.getCurrentGenerator();
       GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
       TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
       AtomicType sourceType = (AtomicType)sourceExpr.getItemType(typeHierarchy);
       boolean optional = Cardinality.allowsZero(cast.getCardinality());
     
       ExpressionCompiler.visitAnnotation(compiler, "IntegerToFloatConverter-Item");
     
       // The object and its duplicate are pushed first so that the constructor call finds them
       // below the float argument.
       generator.newInstance(Type.getType(FloatValue.class));
       generator.dup();

       if (optional) {
         LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
         Stack<Class> unwindStack = new Stack<Class>();
         // These two entries describe the pending FloatValue references, which the empty path
         // discards before it jumps to returnEmpty.
         unwindStack.push(net.sf.saxon.value.FloatValue.class);
         unwindStack.push(net.sf.saxon.value.FloatValue.class);
         OnEmpty.UnwindAndJump unwind = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
         LabelInfo end = methodInfo.newLabel("end");
   
         // compileToPrimitive here ignores requiredClass and always leaves a primitive float,
         // which matches the constructor's float parameter.
         compileToPrimitive(compiler, expr, long.class, unwind);
         
         generator.invokeConstructor(FloatValue.class, float.class);
         // Once the constructor has consumed both references, the matching entries are popped so
         // the record agrees with the stack again.
         unwind.getUnwindStack().pop();
         unwind.getUnwindStack().pop();
         generator.goTo(end);
         methodInfo.placeLabel(returnEmpty);
         generator.pushNull();
         methodInfo.placeLabel(end);
       } else {
         compileToPrimitive(compiler, expr, long.class, OnEmpty.RETURN_NULL);
         generator.invokeConstructor(FloatValue.class, float.class);
       }
     }

     /**
      * Pushes the integer as a primitive float, routing an empty optional source through onEmpty.
      */
     public void compileToPrimitive(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expr, Class requiredClass, /*@NotNull*/ OnEmpty onEmpty)
             throws CannotCompileException {
        CastExpression cast = (CastExpression) expr;
        Expression sourceExpr = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)sourceExpr.getItemType(typeHierarchy);
          
        boolean optional = Cardinality.allowsZero(cast.getCardinality());
     
        ExpressionCompiler.visitAnnotation(compiler, "IntegerToFloatConverter-Primitive");
     
       // For an optional cast the only accepted handler is UnwindAndJump; any other OnEmpty throws
       // IllegalArgumentException.
       if (optional && !(onEmpty instanceof OnEmpty.UnwindAndJump))
         throw new IllegalArgumentException();
     
       if (compiler.isInRangeForLong(sourceExpr)) {
         compiler.compileToPrimitive(sourceExpr, long.class, onEmpty);
         // Converts the long to float on the stack, so that 7 becomes 7.0f.
         generator.cast(Type.LONG_TYPE, Type.FLOAT_TYPE);
       } else {
         compiler.compileToItem(sourceExpr);
         // An optional source may yield no item, so jumpIfEmpty is emitted with onEmpty before the
         // item is cast to IntegerValue.
         if (optional)
           jumpIfEmpty(compiler, onEmpty);
         generator.checkClass(IntegerValue.class);
         generator.invokeInstanceMethod(IntegerValue.class, "getDoubleValue");
         // An integer outside the long range is first read as a double and then narrowed to float.
         generator.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
       }
     }
}
