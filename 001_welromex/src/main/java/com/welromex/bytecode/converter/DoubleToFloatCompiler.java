/*
 * Compiles a cast from xs:double to xs:float into bytecode. compileToPrimitive evaluates the
 * operand as a Java double and narrows it to float. compileToItem allocates a FloatValue,
 * duplicates the reference, and passes the float to its constructor. When the cast may yield an
 * empty result, the two pending references are recorded in an UnwindAndJump handler, so an empty
 * operand discards them and yields null.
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

public class DoubleToFloatCompiler extends ConverterCompiler {
	
	@Override
	public void compileToItem(CompilerService cs, Expression expression) throws CannotCompileException {
    	CastExpression cexp = (CastExpression) expression;
    	Expression operand = cexp.getBaseExpression();
    	AtomicType target = cexp.getTargetType();
    	cexp.getConverter();
    	Generator gen = cs.getCurrentGenerator();
    	GeneratedMethodInfo mi = cs.getCurrentMethod();
        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)operand.getItemType(th);                              
        boolean canHaveEmptyResults = Cardinality.allowsZero(cexp.getCardinality());
        ExpressionCompiler.visitAnnotation(cs, "DoubleToFloatConverter-Item");
        // The reference and its copy go below the float. The constructor consumes the copy and the
        // argument and leaves the initialized instance.
        gen.newInstance(Type.getType(FloatValue.class));
        gen.dup();
        if(canHaveEmptyResults){
        	LabelInfo returnEmpty = mi.newLabel("returnEmpty");
        	// The two entries match the new reference and its duplicate, which the empty path must
        	// drop before it reaches returnEmpty and pushes null.
        	Stack<Class> unwind = new Stack<Class>();
        	unwind.push(FloatValue.class);
        	unwind.push(FloatValue.class);
        	OnEmpty.UnwindAndJump onEmpty = new OnEmpty.UnwindAndJump(unwind, returnEmpty);        	
			LabelInfo end = mi.newLabel("end");			
			compileToPrimitive(cs, expression, Float.TYPE, onEmpty);
			gen.invokeConstructor(FloatValue.class, float.class);

			// After the constructor call these references are no longer pending for the handler,
			// so both entries are removed.
			onEmpty.getUnwindStack().pop();
			onEmpty.getUnwindStack().pop();
			gen.goTo(end);
			mi.placeLabel(returnEmpty);
			gen.pushNull();
			mi.placeLabel(end);
        }
        else{
				compileToPrimitive(cs, expression, Float.TYPE, OnEmpty.RETURN_NULL);
				gen.invokeConstructor(FloatValue.class, float.class);
		}
	}
	
	@Override
	public void compileToPrimitive(CompilerService cs, Expression expression, Class required, OnEmpty oee) throws CannotCompileException {
    	CastExpression cexp = (CastExpression) expression;
    	Expression operand = cexp.getBaseExpression();
    	AtomicType target = cexp.getTargetType();
    	cexp.getConverter();
    	Generator gen = cs.getCurrentGenerator();
    	GeneratedMethodInfo mi = cs.getCurrentMethod();
        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)operand.getItemType(th);                              
        boolean canHaveEmptyResults = Cardinality.allowsZero(cexp.getCardinality());
        ExpressionCompiler.visitAnnotation(cs, "DoubleToFloatConverter-Primitive");
		if(canHaveEmptyResults){
			// A cast that may be empty needs a jumping handler to clear the pushed references, so
			// any other handler kind throws IllegalArgumentException.
			if(!(oee instanceof OnEmpty.UnwindAndJump)){
				throw new IllegalArgumentException();
			}
		}
		cs.compileToPrimitive(operand, Double.TYPE, oee);
		// Narrowing follows Java double-to-float rounding: 0.1 becomes the nearest float, and
		// 1e300 is beyond the float range and becomes Infinity.
		gen.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);
	}
	
}
