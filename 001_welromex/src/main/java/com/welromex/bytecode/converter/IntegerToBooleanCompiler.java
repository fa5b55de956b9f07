/*
 * Generates bytecode for casting an integer expression to a boolean, which is true exactly when
 * the integer is nonzero. compileToPrimitive obtains the operand either as a primitive long or,
 * when its range may exceed long, as an IntegerValue reduced to its sign. It then branches on the
 * sign to push a boolean constant. compileToItem wraps that boolean with BooleanValue.get. For an
 * optional cast, an empty source jumps to a label that pushes null.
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

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

public class IntegerToBooleanCompiler extends ConverterCompiler {	
	public IntegerToBooleanCompiler(){
	}

    /**
     * Produces a BooleanValue item, or null when an optional source is empty. No object is
     * allocated before the operand here, so the UnwindAndJump handler is built without an unwind
     * stack.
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
  
      ExpressionCompiler.visitAnnotation(compiler, "IntegerToBooleanConverter-Item");
     
      if (optional) {
	        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
	        OnEmpty unwind = new OnEmpty.UnwindAndJump(returnEmpty);
	        LabelInfo end = methodInfo.newLabel("end");
	  
	        // The requiredClass argument is not read by compileToPrimitive in this class; the
	        // value left is always a primitive boolean.
	        compileToPrimitive(compiler, expr, long.class, unwind);
	        
	        generator.invokeStaticMethod(BooleanValue.class, "get",boolean.class);
	        // Jumps past the null push so both paths meet at end with a single reference on the
	        // stack.
	        generator.goTo(end);
	        methodInfo.placeLabel(returnEmpty);
	        generator.pushNull();
	        methodInfo.placeLabel(end);
      	} else {
        compileToPrimitive(compiler, expr, float.class, OnEmpty.RETURN_NULL);
        generator.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
      }
    	    
    }

    /**
     * Leaves a primitive boolean on the stack. An empty optional source is instead routed through
     * the given onEmpty handler.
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
    
      ExpressionCompiler.visitAnnotation(compiler, "IntegerToBooleanConverter-Primitive");
      
      // For an optional cast the handler has to be UnwindAndJump; RETURN_NULL or any other kind is
      // rejected.
      if (optional && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        throw new IllegalArgumentException();
    
      // If the operand's range fits a long, it is computed as a primitive. Otherwise the
      // IntegerValue item is fetched and reduced to its sign.
      if (compiler.isInRangeForLong(sourceExpr)) {
          compiler.compileToPrimitive(sourceExpr, long.class, onEmpty);
      } else {
          compiler.compileToItem(sourceExpr);
          // The item may be absent for an optional cast, so jumpIfEmpty is emitted with onEmpty
          // before the checkClass cast.
          if (optional)
            jumpIfEmpty(compiler, onEmpty);
          generator.checkClass(IntegerValue.class);
          generator.invokeInstanceMethod(IntegerValue.class, "signum");
          // IntegerValue.signum gives an int of -1, 0 or 1, which is widened to long so that both
          // branches feed the same Long.signum test. For example, 10^30 gives 1 and therefore
          // true.
          generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
      }
    
      LabelInfo isTrue = methodInfo.newLabel("isTrue");
      LabelInfo done = methodInfo.newLabel("castBooleanEnd");
      
      // The long is reduced to its sign because ifTrue tests an int. For example, 5 branches to isTrue
      // and pushes true, while 0 falls through and pushes false.
      generator.invokeStaticMethod(Long.class, "signum", long.class);
      generator.ifTrue(isTrue);
      generator.push(false);
      // Skips the true push, so exactly one boolean constant is on the stack at castBooleanEnd.
      generator.goTo(done);
      methodInfo.placeLabel(isTrue);
      generator.push(true);
      methodInfo.placeLabel(done);
    }

}
