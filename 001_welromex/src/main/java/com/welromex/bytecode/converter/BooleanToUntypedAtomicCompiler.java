/*
 * Compiles a cast from xs:boolean to xs:untypedAtomic into bytecode. compileToItem allocates an
 * UntypedAtomicValue and duplicates its reference before the operand is evaluated. It then lets
 * compileToPrimitive push the text "true" or "false" and passes that text to the constructor. When
 * the cast may yield an empty result, the two pending references are recorded in an UnwindAndJump
 * handler, so an empty operand can discard them and produce null instead. compileToPrimitive
 * requires that handler kind in that case.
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
import net.sf.saxon.value.UntypedAtomicValue;

public class BooleanToUntypedAtomicCompiler extends ConverterCompiler {

	@Override
	public void compileToItem(CompilerService cs, Expression expression) 
		throws CannotCompileException {
    	CastExpression cexp = (CastExpression) expression;
    	Expression operand = cexp.getBaseExpression();
    	AtomicType target = cexp.getTargetType();
    	cexp.getConverter();
    	Generator gen = cs.getCurrentGenerator();
    	GeneratedMethodInfo mi = cs.getCurrentMethod();
        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)operand.getItemType(th);
        boolean canHaveEmptyResults = Cardinality.allowsZero(cexp.getCardinality());
    	ExpressionCompiler.visitAnnotation(cs, "BooleanToUntypedAtomicConverter-Item");
    	// The new reference and its copy must sit below the string argument. invokeConstructor
    	// consumes one reference plus the argument and leaves the other reference as the result.
    	gen.newInstance(Type.getType(UntypedAtomicValue.class));
    	gen.dup();
		if(canHaveEmptyResults){
			LabelInfo returnEmpty = mi.newLabel("returnEmpty");
			// The unwind stack mirrors the two references already on the operand stack, so the
			// empty path knows what to discard before jumping to returnEmpty.
			Stack<Class> unwind = new Stack<Class>();
			unwind.push(UntypedAtomicValue.class);//will be the dup I perform
			unwind.push(UntypedAtomicValue.class);//will be the created instance
			OnEmpty.UnwindAndJump onEmpty = new OnEmpty.UnwindAndJump(unwind, returnEmpty);
			
			LabelInfo end = mi.newLabel("end");
			compileToPrimitive(cs, expression, CharSequence.class, onEmpty);
			
			gen.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
			// Once the constructor call is emitted, those references are no longer pending for
			// this handler, so both entries are removed from its record.
			onEmpty.getUnwindStack().pop();//remove the dup'ed instance
			onEmpty.getUnwindStack().pop();//remove the created instance off of the stack
			gen.goTo(end);
			mi.placeLabel(returnEmpty);
			gen.pushNull();
			mi.placeLabel(end);
		}
	
		else{
			compileToPrimitive(cs, expression, CharSequence.class, OnEmpty.RETURN_NULL);
			gen.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
		}
	}

	@Override
	public void compileToPrimitive(CompilerService cs, Expression expression,
			Class required, OnEmpty oee) throws CannotCompileException {
    	CastExpression cexp = (CastExpression) expression;
    	Expression operand = cexp.getBaseExpression();
    	AtomicType target = cexp.getTargetType();
    	cexp.getConverter();
    	Generator gen = cs.getCurrentGenerator();
    	GeneratedMethodInfo mi = cs.getCurrentMethod();
        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)operand.getItemType(th);
        boolean canHaveEmptyResults = Cardinality.allowsZero(cexp.getCardinality());
    	ExpressionCompiler.visitAnnotation(cs, "BooleanToUntypedAtomicConverter-Primitive");

    	// Requires an unwind handler whenever the cast may be empty, matching what compileToItem
    	// supplies for the references it has already pushed.
    	if(canHaveEmptyResults){
    		if(!(oee instanceof OnEmpty.UnwindAndJump)){
    			throw new IllegalArgumentException();
    		}
    	}
		compileBooleanOperand(cs, operand, canHaveEmptyResults, oee);
		LabelInfo isTrue = mi.newLabel("isTrue");
		LabelInfo makeitem = mi.newLabel("makeitem");
		LabelInfo castEnd = mi.newLabel("castEnd");
		gen.ifTrue(isTrue);
		gen.push("false");
		gen.goTo(castEnd);//goto the creation of the item object
		mi.placeLabel(isTrue);
		gen.push("true");
		gen.goTo(castEnd);
		mi.placeLabel(castEnd);
	}
	
}
