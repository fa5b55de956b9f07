/*
 * Compiles a cast from xs:double to xs:boolean into bytecode. compileToPrimitive evaluates the
 * operand as a Java double and reduces it to a boolean: zero and NaN give false, and every other
 * value gives true. compileToItem boxes that boolean through BooleanValue.get. When the cast may
 * be empty, compileToItem passes an UnwindAndJump handler so that an empty operand yields null
 * instead.
 */
package com.welromex.bytecode.converter;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class DoubleToBooleanCompiler extends ConverterCompiler {
	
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
        ExpressionCompiler.visitAnnotation(cs, "DoubleToBooleanConverter-Item");
        if(canHaveEmptyResults){
        	LabelInfo returnEmpty = mi.newLabel("returnEmpty");
			LabelInfo end = mi.newLabel("end");
			// An empty operand jumps to returnEmpty and skips BooleanValue.get, so null is the
			// only value left on that path.
			compileToPrimitive(cs, expression, float.class, new OnEmpty.UnwindAndJump(returnEmpty));
			gen.invokeStaticMethod(BooleanValue.class,"get" , boolean.class);
			gen.goTo(end);
			mi.placeLabel(returnEmpty);
			gen.pushNull();
			mi.placeLabel(end);
        }
        else{
				compileToPrimitive(cs, expression, Float.TYPE, OnEmpty.RETURN_NULL);
				gen.invokeStaticMethod(BooleanValue.class,"get", boolean.class);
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
        ExpressionCompiler.visitAnnotation(cs, "DoubleToBooleanConverter-Primitive");
		// An empty operand can only be reported by jumping, so any other handler kind throws
		// IllegalArgumentException at compile time.
		if(canHaveEmptyResults){
			if(!(oee instanceof OnEmpty.UnwindAndJump)){
				throw new IllegalArgumentException();
			}
		}

		cs.compileToPrimitive(operand, Double.TYPE, oee);
		LabelInfo checkNaN = mi.newLabel("checkForNaN");
		LabelInfo isTrue = mi.newLabel("isTrue_cast");
		LabelInfo castEnd = mi.newLabel("castEnd");
		// zero gives false; any other value is true unless it is NaN
		gen.dup2();
		gen.push(0.0);
		gen.ifCmp(Type.DOUBLE_TYPE, Opcodes.IFNE, checkNaN.label());
		gen.pop2();
		gen.push(false);
		gen.goTo(castEnd);//goto the creation of the item object
		mi.placeLabel(checkNaN);
		// isNaN consumes the remaining double. A NaN gives false, while any other value, such as
		// 2.5, branches to isTrue and pushes true.
		gen.invokeStaticMethod(Double.class,"isNaN", double.class);
		gen.ifFalse(isTrue);
		gen.push(false);
		gen.goTo(castEnd);
		mi.placeLabel(isTrue);
		gen.push(true);
		mi.placeLabel(castEnd);
	}
	
}
