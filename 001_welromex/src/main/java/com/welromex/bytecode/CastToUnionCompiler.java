/*
 * Compiles a cast to a union type in two modes; both evaluate the operand as one item checked as
 * an AtomicValue, push the union type, the cast's namespace resolver and the configuration's
 * conversion rules, then call CastToUnion.cast. Iterator mode also iterates the returned atomic
 * sequence. The modes differ on an empty operand: item mode keeps the null as its result, iterator
 * mode replaces it with an empty iterator, and both raise XPTY0004 when empty is not allowed.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.CastToUnion;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class CastToUnionCompiler extends ToIteratorCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression exp)
			throws CannotCompileException {
		CastToUnion castToExpr = (CastToUnion)exp;
		Expression operand = ((CastToUnion)exp).getBaseExpression();
		
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();  
		Generator ga = compiler.getCurrentGenerator();
		visitAnnotation(compiler, "CastToUnion-Item");
		LabelInfo end = methodInfo.newLabel("end-CastUnion");
		
		compiler.compileToItem(operand);
		// A checkcast lets null through, so the null test below still sees an empty operand.
		ga.checkClass(AtomicValue.class);
		if(Cardinality.allowsZero(operand.getCardinality())) {
			LabelInfo notNullLab = methodInfo.newLabel("NotNull-CastUnion");
			ga.dup();
			ga.ifNonNull(notNullLab.label());
			// There is no pop on this path: the null left after the duplicate is consumed by the
			// test becomes the item result for an empty operand.
			if(castToExpr.isAllowEmpty()) {
				ga.goTo(end);
			} else {
				// The null is discarded first so the stack is empty when the error-raising code is
				// emitted.
				ga.pop();
				throwXPathException(compiler, "Cast does not allow an empty sequence", "XPTY0004", castToExpr, false);
				ga.goTo(end);
			}
			methodInfo.placeLabel(notNullLab);
		}
		// These three pushes follow the operand in this order to match the parameters of the
		// static cast call, whose first argument is the AtomicValue already on the stack.
		allocateStatic(compiler, castToExpr.getTargetType());
		allocateStatic(compiler, castToExpr.getNamespaceResolver());
		allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
		ga.invokeStaticMethod(CastToUnion.class, "cast", 
				AtomicValue.class, UnionType.class, NamespaceResolver.class, ConversionRules.class);
		methodInfo.placeLabel(end);		
	}

	@Override
	public void compileToIterator(CompilerService compiler, Expression exp)
			throws CannotCompileException {

		CastToUnion castToExpr = (CastToUnion)exp;
		Expression operand = ((CastToUnion)exp).getBaseExpression();
		
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();  
		Generator ga = compiler.getCurrentGenerator();
		visitAnnotation(compiler, "CastToUnion-Iterator");
		LabelInfo end = methodInfo.newLabel("end-CastUnion");
		
		compiler.compileToItem(operand);
		ga.checkClass(AtomicValue.class);
		if(Cardinality.allowsZero(operand.getCardinality())) {
			LabelInfo notNullLab = methodInfo.newLabel("NotNull-CastUnion");
			ga.dup();
			ga.ifNonNull(notNullLab.label());
			// Unlike item mode, the null is popped on both branches, because this mode's result
			// must be an iterator rather than a null item.
			ga.pop();
			if(castToExpr.isAllowEmpty()) {
				ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
				ga.goTo(end);
			} else {
				throwXPathException(compiler, "Cast does not allow an empty sequence", "XPTY0004", castToExpr, false);
				ga.goTo(end);
			}
			methodInfo.placeLabel(notNullLab);
		}
		allocateStatic(compiler, castToExpr.getTargetType());
		allocateStatic(compiler, castToExpr.getNamespaceResolver());
		allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
		ga.invokeStaticMethod(CastToUnion.class, "cast", 
				AtomicValue.class, UnionType.class, NamespaceResolver.class, ConversionRules.class);
		// Only the non-empty path reaches this call; the empty path jumps past it to end with its
		// EmptyIterator already on the stack.
		ga.invokeInstanceMethod(AtomicSequence.class, "iterate");
		methodInfo.placeLabel(end);
	}

}
