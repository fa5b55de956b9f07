/*
 * Generates bytecode for casting an integer expression to an untyped atomic value.
 * compileToPrimitive produces the integer's text, either through Long.toString when the range fits
 * a long or from the IntegerValue item's string value otherwise. compileToItem allocates an
 * UntypedAtomicValue and duplicates it, obtains the text, and calls the CharSequence constructor.
 * For an optional cast, an unwind stack lets an empty source discard the two pending references
 * and yield null instead.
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
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class IntegerToUntypedAtomicCompiler extends ConverterCompiler {
	public IntegerToUntypedAtomicCompiler(){
	}

    /**
     * Leaves an UntypedAtomicValue holding the integer's text, or null when an optional source is
     * empty.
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
    
      ExpressionCompiler.visitAnnotation(compiler, "IntegerToUntypedAtomicConverter-Item");
    
      // Allocation and duplication come before the text is computed, so the constructor finds both
      // references under its CharSequence argument.
      generator.newInstance(Type.getType(UntypedAtomicValue.class));
      generator.dup();
      if (optional) {
        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        // Tracks the two UntypedAtomicValue references now on the operand stack, so the empty path
        // can pop them before jumping to returnEmpty.
        Stack<Class> unwindStack = new Stack<Class>();
        unwindStack.push(net.sf.saxon.value.UntypedAtomicValue.class);
        unwindStack.push(net.sf.saxon.value.UntypedAtomicValue.class);
        OnEmpty.UnwindAndJump unwind = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
        LabelInfo end = methodInfo.newLabel("end");
    
        compileToPrimitive(compiler, expr, CharSequence.class, unwind);
        
        generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        // Both references were consumed by the constructor, so their entries are removed to keep
        // the record in step with the stack.
        unwind.getUnwindStack().pop();
        unwind.getUnwindStack().pop();
        // Jumps past the null push; each path reaches end with exactly one reference.
        generator.goTo(end);
        methodInfo.placeLabel(returnEmpty);
        generator.pushNull();
        methodInfo.placeLabel(end);
      } else {
        compileToPrimitive(compiler, expr, CharSequence.class, OnEmpty.RETURN_NULL);
        generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
      }
    }

    /**
     * Pushes the integer's decimal text. For example, 12 in long range becomes "12" through
     * Long.toString.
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

      ExpressionCompiler.visitAnnotation(compiler, "IntegerToUntypedAtomicConverter-Primitive");
      
      // An optional cast has to be given an UnwindAndJump handler; any other OnEmpty is rejected.
      if (optional && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        throw new IllegalArgumentException();
      
      if (compiler.isInRangeForLong(sourceExpr)) {
          compiler.compileToPrimitive(sourceExpr, long.class, onEmpty);
          // Long.toString yields a String whatever requiredClass is, and that String also serves
          // as the CharSequence the constructor takes.
          generator.invokeStaticMethod(Long.class, "toString", long.class);          
      } else {
          compiler.compileToItem(sourceExpr);
          // An optional source may produce no item, so jumpIfEmpty is emitted with onEmpty before
          // the IntegerValue cast.
          if (optional)
            jumpIfEmpty(compiler, onEmpty);
          generator.checkClass(IntegerValue.class);
          // A String request uses getStringValue; any other requiredClass takes the CharSequence
          // form from getStringValueCS.
          if (requiredClass == String.class)
        	  generator.invokeInstanceMethod(IntegerValue.class, "getStringValue");
          else
        	  generator.invokeInstanceMethod(IntegerValue.class, "getStringValueCS");
      }
    }
}
