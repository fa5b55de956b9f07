/*
 * Generates bytecode that leaves a boolean on the stack saying whether a numeric operand stands in
 * the given relation to a long constant. It picks one of three strategies from the operand's
 * static type: a primitive int compare, a primitive long compare, or a general path that holds the
 * operand as a NumericValue and compares it according to its numeric kind. Every successful
 * comparison jumps to returnTrue, and falling through leads to pushing false. translateOperator
 * turns the comparison token into the jump code passed to both the two-value and the against-zero
 * compare instructions.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.math.BigDecimal;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstantCompiler extends ToBooleanCompiler {

	/**
	 * Compile a comparison of a numeric operand with an integer constant.
	 */
	@Override
	public void compileToBoolean(CompilerService compiler, Expression expression)
			throws CannotCompileException {

        CompareToIntegerConstant c = (CompareToIntegerConstant) expression;
	    Expression operand = c.getOperand();
	    int operator = c.getComparisonOperator();
	    long comparand = c.getComparand();
	    boolean mayBeEmpty = Cardinality.allowsZero(expression.getCardinality());

		Generator generator = compiler.getCurrentGenerator();
		GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

		visitAnnotation(compiler, "CompareToIntegerCompiler");
		visitLineNumber(compiler, generator, expression);


        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("endCmpToInt");

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ItemType type = operand.getItemType(th);

        boolean isDouble = th.isSubType(type, BuiltInAtomicType.DOUBLE);
        boolean isFloat = th.isSubType(type, BuiltInAtomicType.FLOAT);
        boolean isInteger = th.isSubType(type, BuiltInAtomicType.INTEGER);
        // xs:integer is a subtype of xs:decimal, so integers are excluded here to keep the integer
        // and decimal flags exclusive; an xs:int operand sets only isInteger.
        boolean isDecimal = !isInteger && th.isSubType(type, BuiltInAtomicType.DECIMAL);
        boolean isUnknownNumeric = !isDouble && !isFloat && !isInteger && !isDecimal;

        // The bound on the comparand keeps the cast on the next push from losing bits: a comparand
        // of 3000000000 fails this test and takes the long branch instead.
        if (isInteger && compiler.isInRangeForInt(operand) && Math.abs(comparand) < Integer.MAX_VALUE) {
            compiler.compileToPrimitive(operand, int.class, new OnEmpty.UnwindAndJump(returnFalse));
            generator.push((int) comparand);
            // Pops both ints and branches to returnTrue when the relation holds; otherwise control
            // falls through to push false.
            generator.ifCmp(Type.INT_TYPE, translateOperator(operator), returnTrue.label());
        } else if (isInteger && compiler.isInRangeForLong(operand)) {
            compiler.compileToPrimitive(operand, long.class, new OnEmpty.UnwindAndJump(returnFalse));
            generator.push(comparand);
            generator.ifCmp(Type.LONG_TYPE, translateOperator(operator), returnTrue.label());
        } else {
            // General path: the operand is evaluated as a boxed item, cast, and kept in a
            // temporary local so it can be reloaded for each test below.
            compiler.compileToItem(operand);
            generator.checkClass(NumericValue.class);
            int numLoc = methodInfo.allocateLocal(NumericValue.class);
            generator.storeLocal(numLoc);
            // An empty operand arrives as null and compares false.
            generator.loadLocal(numLoc);
            generator.ifNull(returnFalse.label());

            // Unknown numeric types are included because their runtime value could be a double or
            // float.
            if (isUnknownNumeric || isDouble || isFloat) {
                // NaN compares true only for the "ne" operator
                generator.loadLocal(numLoc);
                generator.invokeInstanceMethod(NumericValue.class, "isNaN");
                // A NaN value makes every comparison false except "ne", which is true.
                generator.ifTrue(operator == Token.FNE ? returnTrue : returnFalse);
            }

            if (isDouble || isFloat) {
                double dcomparand = (double)comparand;
                generator.loadLocal(numLoc);
                generator.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
                generator.push(dcomparand);

                generator.ifCmp(Type.getType(double.class), translateOperator(operator), returnTrue.label());
            } else if (isInteger) {
                // signum yields -1, 0 or 1, so testing it against zero gives the comparison with
                // zero directly; for example, -5 with "lt" gives -1, and IFLT jumps to true.
                if (comparand == 0) {
                    generator.loadLocal(numLoc);
                    generator.invokeInstanceMethod(NumericValue.class, "signum");
                    generator.ifZCmp(translateOperator(operator), returnTrue.label());
                } else {
                    generator.loadLocal(numLoc);
                    generator.push(comparand);
                    // The sign of compareTo's result encodes the relation, so a single
                    // against-zero jump decides it.
                    generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                    generator.ifZCmp(translateOperator(operator), returnTrue.label());
                }
            } else if (th.isSubType(type, BuiltInAtomicType.DECIMAL)) {
                generator.loadLocal(numLoc);
                generator.invokeInstanceMethod(NumericValue.class, "getDecimalValue");
                generator.newInstance(BigDecimal.class);
                generator.dup();
                generator.push(comparand);
                generator.invokeConstructor(BigDecimal.class, long.class);
                generator.invokeInstanceMethod(BigDecimal.class, "compareTo", BigDecimal.class);
                generator.ifZCmp(translateOperator(operator), returnTrue.label());
            } else {
                generator.loadLocal(numLoc);
                generator.push(comparand);
                generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                generator.ifZCmp(translateOperator(operator), returnTrue.label());
            }
            // Empty and NaN jumps land here, on the push of false below.
            methodInfo.placeLabel(returnFalse);
            // The temporary slot is needed only inside this branch, so it is released once all its
            // loads have been emitted.
            methodInfo.releaseLocal(numLoc);
        }
        generator.push(false);
        generator.goTo(end);
        methodInfo.placeLabel(returnTrue);
        generator.push(true);
        // Both outcomes join here with exactly one boolean on the stack.
        methodInfo.placeLabel(end);
    }

    /**
     * Map a value-comparison operator to the bytecode jump opcode that branches
     * when the comparison holds.
     */
    private int translateOperator(int op) {
        // Each value-comparison token maps to the jump that fires when the comparison result, or a
        // sign against zero, satisfies it; any other token aborts compilation with
        // UnsupportedOperationException.
        switch (op) {
            case Token.FEQ:
                return Opcodes.IFEQ;
            case Token.FNE:
                return Opcodes.IFNE;
            case Token.FGT:
                return Opcodes.IFGT;
            case Token.FLT:
                return Opcodes.IFLT;
            case Token.FGE:
                return Opcodes.IFGE;
            case Token.FLE:
                return Opcodes.IFLE;
            default:
                throw new UnsupportedOperationException("Unknown operator " + op);
        }
    }
}
