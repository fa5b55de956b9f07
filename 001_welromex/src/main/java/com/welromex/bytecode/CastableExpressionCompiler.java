/*
 * Compiles a castable test into code that leaves a boolean on the stack. The operand is iterated;
 * each node item is atomized, each atomic item is taken directly, and a running count of atomic
 * values is kept. A count above one, or any value that compileIsCastable rejects, gives false at
 * once; otherwise the end of the sequence gives true when empty is allowed, and otherwise true
 * only if some value was seen. compileIsCastable uses the cast's precomputed converter when there
 * is one, and otherwise looks one up at run time from each value's primitive type.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

public class CastableExpressionCompiler extends ToBooleanCompiler {

	@Override
	public void compileToBoolean(CompilerService compiler, Expression exp)
			throws CannotCompileException {

		CastableExpression castableExpr = (CastableExpression)exp;
		Expression operand = castableExpr.getBaseExpression();
		
		Configuration config = compiler.getConfiguration();
		TypeHierarchy th = config.getTypeHierarchy();
		ItemType itemType = operand.getItemType(th);
		// These static tests decide which branches are generated: node handling only if the
		// operand may yield nodes, atomic handling only if it may yield atomic values.
		boolean maybeNode = th.relationship(itemType, AnyNodeTest.getInstance())  != TypeHierarchy.DISJOINT;
		boolean maybeAtomic = th.relationship(itemType, BuiltInAtomicType.ANY_ATOMIC) != TypeHierarchy.DISJOINT;
		
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		
		visitAnnotation(compiler, "CastableExpression-boolean");
		LabelInfo end = methodInfo.newLabel("endCastable");
		LabelInfo done = methodInfo.newLabel("doneCastable");
		LabelInfo zeroLab = methodInfo.newLabel("zeroLab");
		
		LabelInfo notNull = methodInfo.newLabel("notNullCastable");
		LabelInfo notInstance = methodInfo.newLabel("notInstanceCastable");
		LabelInfo notGTLab = methodInfo.newLabel("GTLab");
		LabelInfo GTLab2 = methodInfo.newLabel("GTLab2");
		compiler.compileToIterator(operand);
		// The iterator, the count and the current value are kept in locals because each pass jumps
		// back to loop with an empty operand stack.
		int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
		ga.storeLocal(itrVar);		
		ga.push(0);
		int countVar = ga.newLocal(Type.INT_TYPE);
		ga.storeLocal(countVar);
		int atomicVar = methodInfo.allocateLocal(AtomicValue.class);
	
		LabelInfo loop = methodInfo.placeNewLabel("loop"); 
		ga.loadLocal(itrVar);
		ga.invokeInstanceMethod(SequenceIterator.class, "next");
		ga.dup();
		// A null from next marks the end of the sequence; the extra copy is popped before jumping
		// to done.
		ga.ifNonNull(notNull.label());
		ga.pop();
		ga.goTo(done);
		methodInfo.placeLabel(notNull);
		
		if(maybeNode) {
			// instanceof consumes the duplicate, so the original item stays on the stack for
			// either the node path or the code at notInstance.
			ga.dup();
			ga.instanceOf(Type.getType(NodeInfo.class));
			ga.ifZCmp(Opcodes.IFEQ, notInstance.label());
			ga.checkClass(NodeInfo.class);
			ga.invokeInstanceMethod(NodeInfo.class, "atomize");
			int atomizedValueVar = methodInfo.allocateLocal(AtomicSequence.class);
			ga.storeLocal(atomizedValueVar);
			ga.loadLocal(atomizedValueVar);
			ga.invokeInstanceMethod(AtomicSequence.class, "getLength");
			int lenVar = ga.newLocal(Type.INT_TYPE);
			ga.storeLocal(lenVar);
			ga.loadLocal(countVar);
			ga.loadLocal(lenVar);
			// The count grows by the whole atomized length, so a node whose typed value has two
			// items gives count 2 and false without either item being tested.
			ga.math(Opcodes.IADD, Type.INT_TYPE);
			ga.storeLocal(countVar);
			ga.loadLocal(countVar);
			ga.push(1);
			ga.ifICmp(Opcodes.IFLE, notGTLab.label());
			ga.push(false);
			ga.goTo(end);
			methodInfo.placeLabel(notGTLab);
			ga.loadLocal(lenVar);
			// A node that atomizes to nothing adds zero and the loop moves to the next item.
			ga.ifZCmp(Opcodes.IFEQ, loop.label());
			ga.loadLocal(atomizedValueVar);
			ga.push(0);
			ga.invokeInstanceMethod(AtomicSequence.class, "itemAt", int.class);
			ga.checkClass(AtomicValue.class);
			ga.storeLocal(atomicVar);
			compileIsCastable(compiler, castableExpr, atomicVar);
			ga.ifZCmp(Opcodes.IFNE, loop.label());
			ga.push(false);
			ga.goTo(end);


			// Non-node items arrive here with the item still on the stack.
			methodInfo.placeLabel(notInstance);
			methodInfo.releaseLocal(atomizedValueVar);
		}
		if(maybeAtomic) {
			ga.checkClass(AtomicValue.class);
			ga.storeLocal(atomicVar);
			ga.loadLocal(countVar);
			ga.push(1);
			ga.math(Opcodes.IADD, Type.INT_TYPE);
			ga.storeLocal(countVar);			
			ga.loadLocal(countVar);
			ga.push(1);
			// Each atomic item adds one, so a second value anywhere in the sequence makes the
			// count 2 and the result false.
			ga.ifICmp(Opcodes.IFLE, GTLab2.label());
			ga.push(false);
			ga.goTo(end);
	
			methodInfo.placeLabel(GTLab2);
			compileIsCastable(compiler, castableExpr, atomicVar);
			ga.ifZCmp(Opcodes.IFNE, loop.label());
			ga.push(false);
			ga.goTo(end);
		} else {
			// When the operand cannot be atomic, a non-node item is discarded and the loop
			// continues.
			ga.pop();
		}
		ga.goTo(loop);
		methodInfo.placeLabel(done);
		
		// With empty allowed, reaching done always means true, since any excess or failing value
		// has already jumped to end with false.
		if(castableExpr.allowsEmpty()) {
			ga.push(true);
			methodInfo.placeLabel(end);
			return;
		} 
		ga.loadLocal(countVar);
		// Without empty allowed, a zero count means the sequence held no atomic value, for example
		// an empty operand, so the result is false.
		ga.ifZCmp(Opcodes.IFEQ, zeroLab.label());
		ga.push(true);
		ga.goTo(end);
		methodInfo.placeLabel(zeroLab);
		ga.push(false);
		methodInfo.placeLabel(end);
		methodInfo.releaseLocal(itrVar);
		methodInfo.releaseLocal(atomicVar);
	}
	
	/**
	 * Leaves 1 on the stack if the value in atomicVar converts to the cast's target type and 0
	 * otherwise; every branch, including those jumping to end, pushes exactly one boolean.
	 */
	public void compileIsCastable(CompilerService compiler, CastableExpression castableExpr, int atomicVar) {
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();  
		Generator ga = compiler.getCurrentGenerator();
		Converter converter = castableExpr.getConverter();
		LabelInfo end = methodInfo.newLabel("endCastable");
		LabelInfo notSuccessful = methodInfo.newLabel("notSuccessful");
		
		// With no precomputed converter, the lookup is emitted into the generated code and
		// repeated for each value, keyed on that value's primitive type and the target type.
		if(converter == null) {
			ConversionRules conversionRules = compiler.getConfiguration().getConversionRules();
			ExpressionCompiler.allocateStatic(compiler, conversionRules);
			ga.loadLocal(atomicVar);
			ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
			allocateStatic(compiler, castableExpr.getTargetType());
			ga.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
			int converterVar = methodInfo.allocateLocal(Converter.class); 
			ga.storeLocal(converterVar);
			ga.loadLocal(converterVar);
			LabelInfo notNull1 = methodInfo.newLabel("notNull1");
			LabelInfo notLabel = methodInfo.newLabel("notLabel");
			ga.ifNonNull(notNull1.label());
			// A null converter from the conversion rules gives false.
			ga.push(false);
			ga.goTo(end);
			methodInfo.placeLabel(notNull1);
			ga.loadLocal(converterVar);
			ga.invokeInstanceMethod(Converter.class, "isAlwaysSuccessful");
			// An always-successful converter gives true without converting the value.
			ga.ifZCmp(Opcodes.IFEQ, notSuccessful.label());
			ga.push(true);
			ga.goTo(end);
			methodInfo.placeLabel(notSuccessful);
			
			// Emitted only when the executable does not allow XPath 3.0; in that case, if the
			// converter reports an XPath 3.0 conversion, the generated code yields false.
			if(!castableExpr.getExecutable().isAllowXPath30()) {
				LabelInfo notXPath30Lab = methodInfo.newLabel("notXPathLab");
				ga.loadLocal(converterVar);
				ga.invokeInstanceMethod(Converter.class, "isXPath30Conversion");
				ga.ifFalse(notXPath30Lab);
				ga.push(castableExpr.isOperandIsStringLiteral());
				ga.loadLocal(converterVar);
				ga.instanceOf(Type.getType(StringConverter.StringToQName.class));
				ga.math(Opcodes.IAND, Type.BOOLEAN_TYPE);
				ga.ifZCmp(Opcodes.IFEQ, notLabel.label());
				methodInfo.placeLabel(notLabel);			
				ga.push(false);
				ga.goTo(end);
				methodInfo.placeLabel(notXPath30Lab);
			}
	
			// The resolver is attached only if the cast has one at compile time, and it is set on
			// the converter just obtained, before convert runs.
			if(castableExpr.getNamespaceResolver() != null) {
				ga.loadLocal(converterVar);
				allocateStatic(compiler, castableExpr.getNamespaceResolver());
				ga.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
			}
			ga.loadLocal(converterVar);
			// The slot can be released because the converter is already on the operand stack for
			// the convert call below.
			methodInfo.releaseLocal(converterVar);

		} else {
			ExpressionCompiler.allocateStatic(compiler, converter);
		}
		ga.loadLocal(atomicVar);
		// A failed conversion returns a ValidationFailure rather than throwing, so instanceof
		// followed by not turns failure into 0 and any converted value into 1.
		ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
		ga.instanceOf(Type.getType(ValidationFailure.class));
		ga.not();
		methodInfo.placeLabel(end);
	}

}
