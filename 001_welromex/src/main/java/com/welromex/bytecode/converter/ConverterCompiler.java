/*
 * Provides the base type for the code generators that compile a Saxon cast expression into
 * bytecode, plus a general-purpose variant that runs a Saxon Converter at run time. Each generator
 * emits code through the CompilerService's current Generator and method. compileToItem leaves an
 * item or null on the operand stack, and compileToPrimitive leaves an unboxed Java value, routing
 * an empty result through an OnEmpty handler. The helpers jumpIfEmpty and compileBooleanOperand
 * let casts from xs:boolean test for an empty operand before reading it.
 * GenericConverterCompiler's primitive form reuses its item form and reads the value out of the
 * resulting item.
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
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public abstract class ConverterCompiler {
	
	public abstract void compileToItem(CompilerService cs, Expression expression)
		throws CannotCompileException;
	
	/**
	* Compile the expression, leaving the primitive result on top of the stack
	*
	* @param cs the compiler service
	* @param expression the cast expression
	* @param required the class of the required primitive result
	* @param onEmpty the action to take on an empty result
	*/
	public void compileToPrimitive(CompilerService cs, Expression expression,
			Class required, OnEmpty onEmpty)
		throws CannotCompileException {
		// By default primitive compilation is refused, so a subclass that does not override this
		// reports that the cast cannot be compiled in this form.
		throw new CannotCompileException();
	}

	/**
	 * Tests the operand item on top of the stack: an item stays there, while null (an empty operand)
	 * is popped and the cast's UnwindAndJump handler is taken.
	 */
	protected static void jumpIfEmpty(CompilerService cs, OnEmpty onEmpty) {
		Generator gen = cs.getCurrentGenerator();
		GeneratedMethodInfo mi = cs.getCurrentMethod();
		LabelInfo notNull = mi.newLabel("operandNotNull");
		// The null test consumes the copy and leaves the original operand for the non-null path.
		gen.dup();
		gen.ifNonNull(notNull.label());
		// No exit label is given. The callers here pair this helper with UnwindAndJump handlers,
		// which leave by jumping.
		ExpressionCompiler.handleEmptyStringResult(onEmpty, gen, mi, null);
		mi.placeLabel(notNull);
	}

	/**
	 * Leaves the operand of a cast from xs:boolean as a primitive boolean; when the cast allows an
	 * empty result, an empty operand takes the UnwindAndJump handler rather than counting as false.
	 */
	protected static void compileBooleanOperand(CompilerService cs, Expression operand, boolean allowsEmpty, OnEmpty onEmpty)
		throws CannotCompileException {
		if (allowsEmpty) {
			cs.compileToItem(operand);
			jumpIfEmpty(cs, onEmpty);
			// compileToItem yields a general item reference, so it is cast to BooleanValue before
			// getBooleanValue unboxes it to 0 or 1.
			cs.getCurrentGenerator().checkClass(BooleanValue.class);
			cs.getCurrentGenerator().invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
		} else {
			// When the operand cannot be empty, the service compiles the boolean directly, with no
			// null test.
			cs.compileToBoolean(operand);
		}
	}

	
	public static class GenericConverterCompiler extends ConverterCompiler{

		@Override
		public void compileToPrimitive(CompilerService cs,
				Expression expression, Class required, OnEmpty oee)
				throws CannotCompileException {

	    	CastExpression cexp = (CastExpression) expression;
	    	Expression operand = cexp.getBaseExpression();
	    	AtomicType target = cexp.getTargetType();
	    	Converter converter = cexp.getConverter();
	    	Generator gen = cs.getCurrentGenerator();
	    	GeneratedMethodInfo mi = cs.getCurrentMethod();
	        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
	        AtomicType sourceType = (AtomicType)operand.getItemType(th);                              
	        ExpressionCompiler.visitAnnotation(cs, "GenericConverterCompiler-Primitive");
	        
	        // The conversion itself reuses compileToItem, so this method only unboxes the
	        // resulting item, which is an AtomicValue or null at this point.
	        compileToItem(cs, expression);
	        // An empty result arrives as null and goes to the OnEmpty handler, which jumps away or
	        // leaves "" or null at exit in place of the value.
	        LabelInfo exit = mi.newLabel("genericPrimitiveExit");
	        if (Cardinality.allowsZero(expression.getCardinality())) {
	        	LabelInfo notNull = mi.newLabel("genericNotNull");
	        	gen.dup();
	        	gen.ifNonNull(notNull.label());
	        	ExpressionCompiler.handleEmptyStringResult(oee, gen, mi, exit);
	        	mi.placeLabel(notNull);
	        }
	        target.getFingerprint();
	        // The required class picks the item class to check against and the accessor. String
	        // and CharSequence read the string value (String adds toString), float and double use
	        // the NumericValue accessors, and int and long use longValue; any other class cannot
	        // be compiled. For example, a double requirement checks for DoubleValue and leaves its
	        // getDoubleValue result.
	        if(required == String.class || required == CharSequence.class){
	        	gen.checkClass(StringValue.class);
	        	gen.invokeInstanceMethod(StringValue.class, "getStringValueCS");
	        	if(required == String.class){
	        		gen.invokeInstanceMethod(CharSequence.class, "toString");
	        	}
	        }
	        else if(required == float.class){
	        	gen.checkClass(FloatValue.class);
	        	gen.invokeInstanceMethod(NumericValue.class, "getFloatValue");
	        }
	        else if(required == double.class){
	        	gen.checkClass(DoubleValue.class);
	        	gen.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
	        }
	        else if(required == int.class){
	        	gen.checkClass(IntegerValue.class);
	        	gen.invokeInstanceMethod(NumericValue.class, "longValue");
	        }
	        else if(required == long.class){
	        	gen.checkClass(Int64Value.class);
	        	gen.invokeInstanceMethod(NumericValue.class, "longValue");
	        }
	        else{
	        	throw new CannotCompileException();
	        }
	        // The unboxed path and a handler that continues rather than jumping away meet at exit.
	        mi.placeLabel(exit);
			
		}

		@Override
		public void compileToItem(CompilerService cs, Expression expression)
			throws CannotCompileException {
	    	CastExpression cexp = (CastExpression) expression;
	    	Expression operand = cexp.getBaseExpression();
	    	AtomicType target = cexp.getTargetType();
	    	Converter converter = cexp.getConverter();
	    	Generator gen = cs.getCurrentGenerator();
	    	GeneratedMethodInfo mi = cs.getCurrentMethod();
	        TypeHierarchy th = cs.getConfiguration().getTypeHierarchy();
	        ExpressionCompiler.visitAnnotation(cs, "GenericConverterCompiler-Item");
	        ExpressionCompiler.visitLineNumber(cs, gen, expression);
			LabelInfo endCast = mi.newLabel("endCast");
			LabelInfo notNull = mi.newLabel("notNull");
			// The operand item is tested for null first. An empty operand pops the copy, pushes a
			// null reference and skips the conversion, so both paths reach endCast with one
			// reference.
			cs.compileToItem(operand);
			gen.dup();
			gen.ifNonNull(notNull.label());
			gen.pop();
			gen.push((String)null);
			gen.goTo(endCast); 
			mi.placeLabel(notNull);
			gen.checkClass(AtomicValue.class);
			// The value is kept in a local because the converter has to be placed below it on the
			// stack before convert is called.
			int tempVar = mi.allocateLocal(AtomicValue.class);
			gen.storeLocal(tempVar);
			// With no converter known at compile time, one is looked up at run time from the
			// configuration's ConversionRules, using the value's primitive type and the target
			// type.
			if(converter == null){
				LabelInfo weHaveAConverter = mi.newLabel("weHaveAConverter");
				ConversionRules cr = cs.getConfiguration().getConversionRules();
				ExpressionCompiler.allocateStatic(cs, cr);				
				gen.loadLocal(tempVar);
				gen.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
				ExpressionCompiler.allocateStatic(cs, target);
				gen.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
				gen.dup();
				gen.ifNonNull(weHaveAConverter.label());
				gen.pop();
				// The exception is built at compile time and stored as a static, so the generated
				// code only loads and throws it when the lookup returns null.
				XPathException xpe = new XPathException("Casting from  to " + target + " is not permitted");	
				xpe.setLocator(operand);
				xpe.setErrorCode("XPTY0004");
				ExpressionCompiler.allocateStatic(cs, xpe);
				gen.throwException();
				gen.goTo(endCast);
				mi.placeLabel(weHaveAConverter);
				// The dup keeps the converter on the stack after setNamespaceResolver consumes one
				// copy.
				if(((CastExpression)expression).getNamespaceResolver() != null){
					gen.dup();
					ExpressionCompiler.allocateStatic(cs, ((CastExpression)expression).getNamespaceResolver());
					gen.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
				}
			}
			else{
				ExpressionCompiler.allocateStatic(cs, converter);
			}
			gen.loadLocal(tempVar);
			gen.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
			// A converter known always to succeed returns the value itself, so a checkcast is
			// enough. Otherwise the ConversionResult goes through asAtomic, which yields the
			// AtomicValue or raises the conversion failure.
			if(converter != null && converter.isAlwaysSuccessful()){
				gen.checkClass(AtomicValue.class);
			}
			else{
				gen.invokeInstanceMethod(ConversionResult.class, "asAtomic");
			}
			
			mi.placeLabel(endCast);

			// The local is released only after the whole sequence is emitted, since both the
			// lookup path and the convert call load it.
			mi.releaseLocal(tempVar);
		}
		
	}
	
	
}
