/*
 * Compiles unary minus into bytecode that evaluates the operand to a single item and leaves its
 * negation on the stack. When the operand is empty, it leaves NaN or null instead, depending on
 * backwards-compatible mode.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for a negate expression
 */

public class NegateExpressionCompiler extends ToItemCompiler {

	@Override
	public void compileToItem(CompilerService compiler, Expression expression)
			throws CannotCompileException {
		Generator ga = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
		visitAnnotation(compiler, "NegateExpression-Item");
		NegateExpression neg = (NegateExpression)expression;
		Expression base = neg.getBaseExpression();
		compiler.compileToItem(base);
		LabelInfo negateReturn = methodInfo.newLabel("negateReturn");

		if (Cardinality.allowsZero(base.getCardinality())) {
			LabelInfo notNull = methodInfo.newLabel("negateNotNull");
			ga.dup();
			ga.ifNonNull(notNull.label());
			ga.pop();
			// In backwards-compatible mode an empty operand yields DoubleValue.NaN; otherwise a
			// null is pushed as the empty result, and both jump past the negation.
			if (neg.isBackwardsCompatible()) {
				ga.getStaticField(DoubleValue.class, "NaN", DoubleValue.class);
			} else {
				ga.pushNull();
			}
			ga.goTo(negateReturn);
			methodInfo.placeLabel(notNull);
		}

		// A non-empty operand must be a NumericValue, or the cast fails; negate returns the
		// negated value, so an operand of 5 leaves -5.
		ga.checkClass(NumericValue.class);
		ga.invokeInstanceMethod(NumericValue.class, "negate");
		
		methodInfo.placeLabel(negateReturn);
	}


}
