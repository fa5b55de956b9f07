/*
 * Generates bytecode for count() as an int or long. A literal or variable reference argument is
 * evaluated as a sequence and measured with SequenceTool.getLength; any other argument is run
 * through compileToLoop with a body that drops each item and increments a local counter.
 * compileToItem wraps the int result as an item, and maybeLastPositionFinder is a static test that
 * is false for six listed expression kinds.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LoopBodyGenerator;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.functions.Count;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;

public class CountCompiler extends ToItemCompiler {

	@Override
	public void compileToPrimitive(CompilerService compiler, Expression expression, final Class requiredClass, OnEmpty onEmpty)
	throws CannotCompileException {
	    Expression arg = ((Count)expression).getArguments()[0];
	    final Generator generator = compiler.getCurrentGenerator();
	    compiler.getCurrentMethod();
        visitAnnotation(compiler, "count");
	    visitLineNumber(compiler, generator, expression);

	    // Only int or long results are supported; any other class raises IllegalArgumentException
	    // at compile time.
	    if (requiredClass != int.class && requiredClass != long.class) {
	        throw new IllegalArgumentException();
	    }

        // For a literal or variable reference the length of the sequence is obtained directly;
        // otherwise the items are counted in a loop.

	    if (arg instanceof Literal || arg instanceof VariableReference) {
            compiler.compileToSequence(arg);
	        generator.invokeStaticMethod(SequenceTool.class, "getLength", Sequence.class);
            } else {
	        // The counter starts at 0 and is bumped once per item, so a three-item sequence leaves
	        // 3.
	        final int countVar = generator.newLocal(Type.INT_TYPE);
	        generator.push(0);
	        generator.storeLocal(countVar);
	        LoopBodyGenerator loopBody = new LoopBodyGenerator() {
	        	@Override
	        	public void generateLoopBody(CompilerService compiler) throws CannotCompileException {
	        		generator.pop();  // pops the item just counted
	        		generator.iinc(countVar, 1);
	        	}

	        	@Override
	        	public boolean isSmallAmountOfCode() {
	        	    // Reports to compileToLoop that the body emits only a few instructions.
	        	    return true;
                }

	        };

	        compiler.compileToLoop(arg, loopBody);
	        generator.loadLocal(countVar);
	    }
	        // Counting is done in int and widened at the end, so 3 items give the long 3.
	        if (requiredClass == long.class) {
	        	generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
	    }

	}



    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Builds the item from the int count code.
        compileItemFromInt(compiler, expression);
    }


    /**
     * Returns true for any expression that is not an axis, filter, slash, atomizer, item checker
     * or cardinality checker; a FilterExpression, for example, gives false.
     */
    public static boolean maybeLastPositionFinder(Expression expression) {
        return !(expression instanceof AxisExpression ||
                expression instanceof FilterExpression ||
                expression instanceof SlashExpression ||
                expression instanceof Atomizer ||
                expression instanceof ItemChecker ||
                expression instanceof CardinalityChecker);
    }
}
