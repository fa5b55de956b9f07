/*
 * Generates bytecode for casting an integer expression to a string. compileToPrimitive pushes the
 * digits. When the operand fits a long it uses Long.toString; otherwise it reads the IntegerValue
 * item's string value, and when the cast is optional a null item is first handed to
 * handleEmptyStringResult. compileToItem wraps that text with StringValue.makeStringValue. An
 * empty optional source jumps to a label that pushes null.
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
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

public class IntegerToStringCompiler extends ConverterCompiler {		
	public IntegerToStringCompiler(){
	}

    /**
     * Leaves a StringValue, or null for an optional cast whose source is empty. The result comes
     * from a static factory with nothing allocated beforehand, so the handler carries no unwind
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
  
      ExpressionCompiler.visitAnnotation(compiler, "IntegerToStringConverter-Item");
    
      if (optional) {
        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        LabelInfo end = methodInfo.newLabel("end");
   
        compileToPrimitive(compiler, expr, CharSequence.class, new OnEmpty.UnwindAndJump(returnEmpty));
        
        generator.invokeStaticMethod(StringValue.class,
        	    "makeStringValue",
        	    CharSequence.class);        
        // Skips the null push; both paths reach end holding one reference.
        generator.goTo(end);
        methodInfo.placeLabel(returnEmpty);
        generator.pushNull();
        methodInfo.placeLabel(end);
      } else {
        compileToPrimitive(compiler, expr, CharSequence.class, OnEmpty.RETURN_NULL);        
        generator.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);       
      }
    }

   
    /**
     * Pushes the integer's text. For example, a long -42 becomes "-42" through Long.toString. This
     * method passes onEmpty straight through and has no handler-kind check.
     */
    public void compileToPrimitive(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expr, Class requiredClass, /*@NotNull*/ OnEmpty onEmpty)
            throws CannotCompileException {
      CastExpression cast = (CastExpression) expr;
      Expression sourceExpr = cast.getBaseExpression();
      Generator generator = compiler.getCurrentGenerator();
      GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
      TypeHierarchy typeHierarchy = compiler.getConfiguration().getTypeHierarchy();
      boolean optional = Cardinality.allowsZero(cast.getCardinality());
           
      ExpressionCompiler.visitAnnotation(compiler, "IntegerToStringConverter-Primitive");
      
      LabelInfo end = methodInfo.newLabel("end");
      LabelInfo notNull = methodInfo.newLabel("notNullIntToStr");
            
      if (compiler.isInRangeForLong(sourceExpr)) {
          compiler.compileToPrimitive(sourceExpr, long.class, onEmpty);
          // Long.toString returns a String whatever requiredClass asks for, and a String also
          // satisfies a CharSequence request.
          generator.invokeStaticMethod(Long.class, "toString", long.class);                  
      } else {
     	  compiler.compileToItem(sourceExpr);
          if (optional) {
        	  // The duplicate keeps a copy of the item for checkClass, because ifNonNull consumes
        	  // one reference when it tests it.
        	  generator.dup();
        	  generator.ifNonNull(notNull.label());        	  
        	  // The null case is passed to handleEmptyStringResult together with onEmpty and the
        	  // end label, which is placed after both branches so it can be targeted.
        	  ExpressionCompiler.handleEmptyStringResult(onEmpty, generator, methodInfo, end);
        	  methodInfo.placeLabel(notNull);
          }
          generator.checkClass(IntegerValue.class);
          // Only a String request uses getStringValue; any other requiredClass gets the
          // CharSequence from getStringValueCS.
          if (requiredClass == String.class)
        	  generator.invokeInstanceMethod(IntegerValue.class, "getStringValue");
          else
        	  generator.invokeInstanceMethod(IntegerValue.class, "getStringValueCS");
      }
      methodInfo.placeLabel(end);
    }

}
