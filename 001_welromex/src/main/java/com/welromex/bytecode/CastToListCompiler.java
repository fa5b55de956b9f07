/*
 * Compiles a cast to a list type into code that leaves a SequenceIterator on the stack: the
 * operand is evaluated as a single item, its string value is parsed against the list type using
 * the cast's namespace resolver and the configuration's conversion rules, and the resulting atomic
 * sequence is iterated. An empty operand yields an empty iterator or an XPTY0004 error, depending
 * on whether the cast allows empty.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.CastToList;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class CastToListCompiler extends ToIteratorCompiler {

	@Override
	public void compileToIterator(CompilerService compiler, Expression exp)
			throws CannotCompileException {
		CastToList castToExpr = (CastToList)exp;
		Expression operand = ((CastToList)exp).getBaseExpression();
		ListType targetType = ((CastToList)exp).getTargetType();

		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();  
		Generator ga = compiler.getCurrentGenerator();
		visitAnnotation(compiler, "CastToList-Iter");
		
		LabelInfo end = methodInfo.newLabel("end-CastList");
		ConversionRules rules = compiler.getConfiguration().getConversionRules();
		
		compiler.compileToItem(operand);
		// The null test is emitted only when the operand's static cardinality permits an empty
		// sequence, which arrives here as a null item.
		if(Cardinality.allowsZero(operand.getCardinality())) {
			LabelInfo notNullLab = methodInfo.newLabel("NotNull-CastList");
			ga.dup();
			ga.ifNonNull(notNullLab.label());
			// The remaining null is dropped so that each empty branch leaves only its own result,
			// or nothing before the error.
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
		allocateStatic(compiler, targetType);
		// Swapping puts the list type beneath the item, so once the string value and the two
		// further arguments are pushed, the list type is the receiver of getTypedValue.
		ga.swap();
		ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
		allocateStatic(compiler, castToExpr.getNamespaceResolver());
		allocateStatic(compiler, rules);
		ga.invokeInstanceMethod(SimpleType.class, "getTypedValue", 
				CharSequence.class, NamespaceResolver.class, ConversionRules.class);
		ga.invokeInstanceMethod(AtomicSequence.class, "iterate");
		methodInfo.placeLabel(end);
	}
}
