/*
 * Emits bytecode for a Saxon cast to an atomic type by choosing a specialised converter compiler
 * from the static source and target types and passing the whole cast expression to it. Both entry
 * points, for an item result and for a primitive result, read the base expression's static item
 * type through the configuration's type hierarchy, write an annotation naming the mode, then
 * delegate to whatever getConverterCompiler returns. The choice is made once, at compile time,
 * from static types; the generated code does not re-dispatch on the runtime type of the value.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.converter.AnyTypeToStringConverterCompiler;
import com.welromex.bytecode.converter.BooleanToDoubleCompiler;
import com.welromex.bytecode.converter.BooleanToFloatCompiler;
import com.welromex.bytecode.converter.BooleanToIntegerCompiler;
import com.welromex.bytecode.converter.BooleanToStringCompiler;
import com.welromex.bytecode.converter.BooleanToUntypedAtomicCompiler;
import com.welromex.bytecode.converter.ConverterCompiler;
import com.welromex.bytecode.converter.DoubleToBooleanCompiler;
import com.welromex.bytecode.converter.DoubleToFloatCompiler;
import com.welromex.bytecode.converter.DoubleToIntegerCompiler;
import com.welromex.bytecode.converter.DoubleToStringCompiler;
import com.welromex.bytecode.converter.DoubleToUntypedAtomicCompiler;
import com.welromex.bytecode.converter.FloatToBooleanCompiler;
import com.welromex.bytecode.converter.FloatToDoubleCompiler;
import com.welromex.bytecode.converter.FloatToIntegerCompiler;
import com.welromex.bytecode.converter.FloatToStringCompiler;
import com.welromex.bytecode.converter.FloatToUntypedAtomicCompiler;
import com.welromex.bytecode.converter.IntegerToBooleanCompiler;
import com.welromex.bytecode.converter.IntegerToDoubleCompiler;
import com.welromex.bytecode.converter.IntegerToFloatCompiler;
import com.welromex.bytecode.converter.IntegerToStringCompiler;
import com.welromex.bytecode.converter.IntegerToUntypedAtomicCompiler;
import com.welromex.bytecode.converter.StringToBooleanCompiler;
import com.welromex.bytecode.converter.StringToDoubleCompiler;
import com.welromex.bytecode.converter.StringToFloatCompiler;
import com.welromex.bytecode.converter.StringToIntegerCompiler;
import com.welromex.bytecode.converter.StringToUntypedAtomicCompiler;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.TypeHierarchy;

public class CastExpressionCompiler extends ToItemCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression exp)
			throws CannotCompileException {
		
		TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
		Expression base = ((CastExpression)exp).getBaseExpression();
		AtomicType targetType = ((CastExpression)exp).getTargetType(); 
		
		compiler.getCurrentMethod(); 
		compiler.getCurrentGenerator();
		
		visitAnnotation(compiler, "CastExpression-Item");
		// The base expression's static type must be a PlainType; any other item type throws
		// ClassCastException while compiling, before a converter is chosen.
		PlainType sourceType = (PlainType)base.getItemType(th);
		ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);
		// Delegation passes exp itself rather than the base, so the converter has both the operand
		// and the target type of the cast.
		converterCompiler.compileToItem(compiler, exp);
	}

	@Override
	public void compileToPrimitive(CompilerService compiler, Expression exp, Class primitiveType, OnEmpty onEmpty)
		throws CannotCompileException {
		
		CastExpression cast = (CastExpression)exp;
		Expression base = cast.getBaseExpression();
		AtomicType targetType = cast.getTargetType();
		cast.getConverter();
		
		compiler.getCurrentGenerator();
		compiler.getCurrentMethod();
		
		TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
		// Unlike the item path, the primitive path needs an AtomicType source; a PlainType that is
		// not an AtomicType fails here with ClassCastException instead of reaching the generic
		// converter.
		AtomicType sourceType = (AtomicType)base.getItemType(th);
		
		visitAnnotation(compiler, "CastExpression-Primitive");
		ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);
		// The caller's primitive class and empty-sequence policy are forwarded unchanged to the
		// chosen converter.
		converterCompiler.compileToPrimitive(compiler, exp, primitiveType, onEmpty);
	}
	
	
	/**
	 * Dispatches first on the target's own fingerprint, so only the exact names xs:double,
	 * xs:string, xs:untypedAtomic, xs:float, xs:integer and xs:boolean get specialised converters,
	 * then on the source's primitive type. Example: xs:boolean cast to xs:double returns
	 * BooleanToDoubleCompiler, while a target matching none of the six cases returns a
	 * GenericConverterCompiler.
	 */
	public static ConverterCompiler getConverterCompiler(PlainType sourceType, AtomicType targetType) throws CannotCompileException {
		// A non-atomic source skips both switches and gets the generic converter from the final
		// return.
		if(sourceType.isAtomicType()) {
			int tt = targetType.getFingerprint();
			int st = sourceType.getPrimitiveType();

			switch(tt) {
			case StandardNames.XS_DOUBLE:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					return new BooleanToDoubleCompiler();
				// Identity case: this break leaves only the inner switch, the break after it
				// leaves the outer one, and control reaches the final return, so double to double
				// gets the generic converter. Float, integer and boolean follow the same pattern
				// below.
				case StandardNames.XS_DOUBLE:
					break;
				case StandardNames.XS_FLOAT:
					return new FloatToDoubleCompiler();
				case StandardNames.XS_INTEGER:
					return new IntegerToDoubleCompiler();
				case StandardNames.XS_STRING:
					return new StringToDoubleCompiler();
				default:
					return new ConverterCompiler.GenericConverterCompiler();
				}
				break;
				
			// No trailing break is needed because every inner branch returns; a string source
			// falls to the default and gets AnyTypeToStringConverterCompiler, as does every source
			// not listed.
			case StandardNames.XS_STRING:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					return new BooleanToStringCompiler();
				case StandardNames.XS_DOUBLE:
					return new DoubleToStringCompiler();
				case StandardNames.XS_FLOAT:
					return new FloatToStringCompiler();
				case StandardNames.XS_INTEGER:
					return new IntegerToStringCompiler();
				default:
					return new AnyTypeToStringConverterCompiler();
				}
				
			// Every branch returns; sources other than the five listed take the generic default.
			case StandardNames.XS_UNTYPED_ATOMIC:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					return new BooleanToUntypedAtomicCompiler();
				case StandardNames.XS_DOUBLE:
					return new DoubleToUntypedAtomicCompiler();
				case StandardNames.XS_FLOAT:
					return new FloatToUntypedAtomicCompiler();
				case StandardNames.XS_INTEGER:
					return new IntegerToUntypedAtomicCompiler();
				case StandardNames.XS_STRING:
					return new StringToUntypedAtomicCompiler();
				default:
					return new ConverterCompiler.GenericConverterCompiler();
				}
				
			case StandardNames.XS_FLOAT:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					return new BooleanToFloatCompiler();
				case StandardNames.XS_DOUBLE:
					return new DoubleToFloatCompiler();
				case StandardNames.XS_FLOAT:
					break;
				case StandardNames.XS_INTEGER:
					return new IntegerToFloatCompiler();
				case StandardNames.XS_STRING:
					return new StringToFloatCompiler();
				default:
					return new ConverterCompiler.GenericConverterCompiler();
				}
				break;
				
			case StandardNames.XS_INTEGER:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					return new BooleanToIntegerCompiler();
				case StandardNames.XS_DOUBLE:
					return new DoubleToIntegerCompiler();
				case StandardNames.XS_FLOAT:
					return new FloatToIntegerCompiler();
				case StandardNames.XS_INTEGER:
					break;
				case StandardNames.XS_STRING:
					return new StringToIntegerCompiler();
				default:
					return new ConverterCompiler.GenericConverterCompiler();
				}
				break;
				
			case StandardNames.XS_BOOLEAN:
				switch(st) {
				case StandardNames.XS_BOOLEAN:
					break;
				case StandardNames.XS_DOUBLE:
					return new DoubleToBooleanCompiler();
				case StandardNames.XS_FLOAT:
					return new FloatToBooleanCompiler();
				case StandardNames.XS_INTEGER:
					return new IntegerToBooleanCompiler();
				case StandardNames.XS_STRING:
					return new StringToBooleanCompiler();
				default:
					return new ConverterCompiler.GenericConverterCompiler();
				}
				break;
			default:
					return new ConverterCompiler.GenericConverterCompiler();
			}
		}
		// Reached by non-atomic sources and by each identity cast whose inner case breaks instead
		// of returning.
		return new ConverterCompiler.GenericConverterCompiler();
	}
}
