package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.Expression;

/**
 * Compiler for And expressions.
 */

public class AndExpressionCompiler extends ToBooleanCompiler {

    /**
     * Compile a and expression
     * to bytecode, producing a result that is a boolean.
     *
     * @param compiler a ByteCodeCompiler to be used to compile subexpressions
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if the expression cannot be compiled
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // The result is built as a short-circuit: the second operand is evaluated only when the
        // first is true.
        Expression operand1 = ((AndExpression)expression).getOperands()[0];

        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "AndExpression-Boolean");

        // Compile the first operand
        compiler.compileToBoolean(operand1);

        // If false, jump to end
        // If true, compile second operand
        LabelInfo op1Lab = methodInfo.newLabel("op1Lab");
        LabelInfo end = methodInfo.newLabel("endAnd");
        // If the first operand is false, the code pushes false and jumps past the second operand,
        // which is then never evaluated. Both paths reach endAnd with exactly one boolean on the
        // stack.
        generator.ifTrue(op1Lab);
        generator.push(false);
        generator.goTo(end);
        methodInfo.placeLabel(op1Lab);

        Expression operand2 = ((AndExpression)expression).getOperands()[1];
        // When the first operand is true, the second operand's value becomes the result.
        compiler.compileToBoolean(operand2);

        // Place label for fall-through code (end)
        methodInfo.placeLabel(end);
    }

}
