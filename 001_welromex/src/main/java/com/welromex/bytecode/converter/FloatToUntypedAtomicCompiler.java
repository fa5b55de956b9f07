/*
 * Generates bytecode for casting a float expression to an untyped atomic value. compileToItem
 * allocates an UntypedAtomicValue and duplicates its reference. It then calls compileToPrimitive,
 * which pushes the float's text, and finally runs the CharSequence constructor. When the cast's
 * cardinality allows zero items, an UnwindAndJump handler drops the two pending references for an
 * empty source and the item result becomes null. The shared state is the current Generator and
 * GeneratedMethodInfo taken from the CompilerService.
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
import net.sf.saxon.value.UntypedAtomicValue;

public class FloatToUntypedAtomicCompiler extends ConverterCompiler {
	public FloatToUntypedAtomicCompiler(){
	}
  
    /**
     * Leaves on the operand stack either an UntypedAtomicValue built from the float's text, or
     * null for an optional cast whose source is empty.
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
      // Whether the cardinality allows zero decides if the returnEmpty and end labels and the
      // unwind handler are emitted at all.
      boolean optional = Cardinality.allowsZero(cast.getCardinality());
    
      ExpressionCompiler.visitAnnotation(compiler, "FloatToUntypedAtomicConverter-Item");
    
      // The object is allocated and duplicated before the operand is computed, so the constructor
      // later finds both references beneath its CharSequence argument.
      generator.newInstance(Type.getType(UntypedAtomicValue.class));
      generator.dup();
      if (optional) {
        LabelInfo returnEmpty = methodInfo.newLabel("returnEmpty");
        // Records the two UntypedAtomicValue references that are already on the operand stack. An
        // empty source can then drop them before jumping to returnEmpty, leaving the stack as it
        // was before newInstance.
        Stack<Class> unwindStack = new Stack<Class>();
        unwindStack.push(net.sf.saxon.value.UntypedAtomicValue.class);
        unwindStack.push(net.sf.saxon.value.UntypedAtomicValue.class);
        OnEmpty.UnwindAndJump unwind = new OnEmpty.UnwindAndJump(unwindStack, returnEmpty);
        LabelInfo end = methodInfo.newLabel("end");
    
        compileToPrimitive(compiler, expr, CharSequence.class, unwind);
        
        generator.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
        // The constructor has consumed both references by now, so the matching entries are removed
        // and the record again agrees with the actual stack.
        unwind.getUnwindStack().pop();
        unwind.getUnwindStack().pop();
        // Skips the null push, so both paths reach end with exactly one reference: the new value
        // or null.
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
     * Pushes the float's string form. The source is compiled to a primitive float and passed to
     * FloatValue.floatToString. Only when requiredClass is String is toString then applied; for
     * CharSequence the result is left as it is.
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

      ExpressionCompiler.visitAnnotation(compiler, "FloatToUntypedAtomicConverter-Primitive");
      
      // An optional cast must be given an UnwindAndJump handler; any other OnEmpty kind makes this
      // throw IllegalArgumentException.
      if (optional && !(onEmpty instanceof OnEmpty.UnwindAndJump))
        throw new IllegalArgumentException();

      compiler.compileToPrimitive(sourceExpr, float.class, onEmpty);        
      generator.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
      
      if (requiredClass == String.class)
          generator.invokeInstanceMethod(CharSequence.class, "toString"); 
    }
}
