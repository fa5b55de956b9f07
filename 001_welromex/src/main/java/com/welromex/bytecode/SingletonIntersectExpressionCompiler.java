/*
 * Generates bytecode for an intersect whose first operand yields at most one node, by scanning the
 * second operand's iterator for that node. Both methods emit the same scan and differ only in what
 * they leave on the stack. compileToIterator yields an iterator over the node, or an empty
 * iterator, and compileToBoolean yields true or false. Every exit reaches a common end label with
 * exactly one value on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonIntersectExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.Cardinality;

public class SingletonIntersectExpressionCompiler extends ToIteratorCompiler {
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
		Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
		
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitLineNumber(compiler, generator, expression);
		SingletonIntersectExpression sie = (SingletonIntersectExpression)expression;
		visitAnnotation(compiler, "SingletonIntersectionCompiler-Itr");
		
		visitLineNumber(compiler, generator, expression);
		// Leaves the first operand's item, possibly null, on the stack.
		compiler.compileToItem(sie.getOperands()[0]);
		
		LabelInfo end = methodInfo.newLabel("SIEend");
		
		// The null test is emitted only when the static cardinality allows zero items; otherwise
		// the item goes straight to the cast.
		if(Cardinality.allowsZero(sie.getOperands()[0].getCardinality())) {
			LabelInfo notNull = methodInfo.newLabel("SIEnotNull");
			// dup keeps a copy so the non-null path still holds the item for the cast, while the
			// null path pops it and pushes the empty iterator instead.
			generator.dup();
			generator.ifNonNull(notNull.label());
			generator.pop();
			generator.invokeStaticMethod(EmptyIterator.class,  "getInstance");
			generator.goTo(end);
			methodInfo.placeLabel(notNull);
		}
		int mVar = methodInfo.allocateLocal(NodeInfo.class);
		// The cast fails at runtime if the item is not a node.
		generator.checkClass(NodeInfo.class);
		generator.storeLocal(mVar);
		
		
		compiler.compileToIterator(sie.getOperands()[1]);
		int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
		generator.storeLocal(iterVar);
		
		LabelInfo loop = methodInfo.placeNewLabel("SIEloop");
		generator.loadLocal(iterVar);
		generator.invokeInstanceMethod(SequenceIterator.class,  "next");
        // next returns null once the second operand is exhausted, and the result is then empty
        // because no item matched.
        generator.dup();
        LabelInfo notNullAfterNext = methodInfo.newLabel("SIEnotNull2");
		generator.ifNonNull(notNullAfterNext.label());
        generator.pop();
        generator.invokeStaticMethod(EmptyIterator.class,  "getInstance");
        generator.goTo(end);
        methodInfo.placeLabel(notNullAfterNext);
		generator.loadLocal(mVar);
		// Called on the fetched item with the stored node as argument. Example: with first operand
		// N and second operand A, N, B, A fails and loops, N matches, and B is never read.
		generator.invokeInstanceMethod(NodeInfo.class,  "isSameNodeInfo", NodeInfo.class);
		generator.ifFalse(loop);
		generator.loadLocal(mVar);
		// The result iterator is built from the stored node.
		generator.invokeStaticMethod(SingletonIterator.class,  "makeIterator", Item.class);
		methodInfo.placeLabel(end);
		methodInfo.releaseLocal(mVar);
		
		methodInfo.releaseLocal(iterVar);
    }
	public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
		Configuration config = compiler.getConfiguration();
        config.getTypeHierarchy();
		
		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitLineNumber(compiler, generator, expression);
		SingletonIntersectExpression sie = (SingletonIntersectExpression)expression;
		visitAnnotation(compiler, "SingletonIntersectionCompiler-boolean");
		
		visitLineNumber(compiler, generator, expression);
		compiler.compileToItem(sie.getOperands()[0]);
		
		LabelInfo end = methodInfo.newLabel("SIEend");
		
		if(Cardinality.allowsZero(sie.getOperands()[0].getCardinality())) {
			LabelInfo notNull = methodInfo.newLabel("SIEnotNull");
			generator.dup();
			generator.ifNonNull(notNull.label());
			generator.pop();
			// An empty first operand leaves nothing to intersect, so the answer is false.
			generator.push(false);
			generator.goTo(end);
			methodInfo.placeLabel(notNull);
		}
		int mVar = methodInfo.allocateLocal(NodeInfo.class);
		generator.checkClass(NodeInfo.class);
		generator.storeLocal(mVar);
		
		
		compiler.compileToIterator(sie.getOperands()[1]);
		int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
		generator.storeLocal(iterVar);
		
		LabelInfo loop = methodInfo.placeNewLabel("SIEloop");
		generator.loadLocal(iterVar);
		generator.invokeInstanceMethod(SequenceIterator.class,  "next");
        generator.dup();
        LabelInfo notNullAfterNext = methodInfo.newLabel("SIEnotNull2");
		generator.ifNonNull(notNullAfterNext.label());
        generator.pop();
        // The second operand ran out without a match.
        generator.push(false);
        generator.goTo(end);
        methodInfo.placeLabel(notNullAfterNext);
		generator.loadLocal(mVar);
		generator.invokeInstanceMethod(NodeInfo.class,  "isSameNodeInfo", NodeInfo.class);
		generator.ifFalse(loop);
		// A match stops the scan at once.
		generator.push(true);
		methodInfo.placeLabel(end);
		methodInfo.releaseLocal(mVar);
		
		methodInfo.releaseLocal(iterVar);
	}
}
