/*
 * Compiles a cast from xs:boolean to xs:string into bytecode. compileToPrimitive leaves the Java
 * string "true" or "false" on the operand stack, and compileToItem wraps that text in a
 * StringValue through StringValue.makeStringValue. When the cast's cardinality allows an empty
 * result, compileToItem supplies an UnwindAndJump handler so that an empty operand skips the
 * wrapping and yields null. In that case compileToPrimitive refuses any other handler kind.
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
import net.sf.saxon.value.StringValue;

public class BooleanToStringCompiler extends ConverterCompiler {
	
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
        ExpressionCompiler.visitAnnotation(cs, "BooleanToStringConverter-Item");
        // Both branches end with one reference on the stack: the new StringValue, or null when the
        // operand was empty.
        if(canHaveEmptyResults){
        	LabelInfo returnEmpty = mi.newLabel("returnEmpty");
			LabelInfo end = mi.newLabel("end");
			// Nothing is pushed before the operand here, so the handler needs no unwind entries;
			// an empty operand goes straight to returnEmpty, past makeStringValue.
			compileToPrimitive(cs, expression, boolean.class, new OnEmpty.UnwindAndJump(returnEmpty));
			gen.invokeStaticMethod(StringValue.class,"makeStringValue" , CharSequence.class);
			gen.goTo(end);
			mi.placeLabel(returnEmpty);
			gen.pushNull();
			mi.placeLabel(end);
        }
        else{
				// Cardinality rules out an empty result here, so compileToPrimitive accepts
				// RETURN_NULL without its UnwindAndJump check.
				compileToPrimitive(cs, expression, boolean.class, OnEmpty.RETURN_NULL);
				gen.invokeStaticMethod(StringValue.class,"makeStringValue", CharSequence.class);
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
        ExpressionCompiler.visitAnnotation(cs, "BooleanToStringConverter-Primitive");
		if(canHaveEmptyResults){
			// An empty operand must leave by jumping through an unwind handler, so any other
			// handler kind throws IllegalArgumentException at compile time.
			if(!(oee instanceof OnEmpty.UnwindAndJump)){
				throw new IllegalArgumentException();
			}
		}
		
		compileBooleanOperand(cs, operand, canHaveEmptyResults, oee);
		LabelInfo isTrue = mi.newLabel("isTrue");
		LabelInfo makeitem = mi.newLabel("makeitem");
		LabelInfo castEnd = mi.newLabel("castEnd");
		// ifTrue consumes the boolean. A 1 jumps to isTrue and pushes "true", and a 0 falls
		// through to "false", so either path reaches castEnd with exactly one String.
		gen.ifTrue(isTrue);
		gen.push("false");
		gen.goTo(castEnd);//goto the creation of the item object
		mi.placeLabel(isTrue);
		gen.push("true");
		mi.placeLabel(castEnd);
	}
	
}
