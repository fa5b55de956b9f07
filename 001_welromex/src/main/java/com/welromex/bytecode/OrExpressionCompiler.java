package com.welromex.bytecode;

import org.objectweb.asm.Opcodes;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.OrExpression;

/**
 * Compilation rule - front-end - class for compiling the "or" (disjunction) operator
 *
 */
public class OrExpressionCompiler extends ToBooleanCompiler {

    public void compileToBoolean(CompilerService compiler, Expression temp) throws CannotCompileException {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Expression op = ((OrExpression)temp).getOperands()[0];
        // compile the first operand. A boolean will be left on the stack
        compiler.compileToBoolean(op);

        LabelInfo op1Lab = methodInfo.newLabel("op1Lab");
        LabelInfo end = methodInfo.newLabel("endOr");

        // IFEQ generates a conditional jump instruction if the value on top of the stack (put there by previous
        // evaluation of the operand) is zero. This jumps to label op1Lab; the bytecode that immediately follows
        // is the evaluation of the second operand.
        generator.ifZCmp(Opcodes.IFEQ, op1Lab.label());

        generator.push(true);
        generator.goTo(end);
        methodInfo.placeLabel(op1Lab);

        op = ((OrExpression)temp).getOperands()[1];
        // compile the second operand. A boolean will be left on the stack
        compiler.compileToBoolean(op);

        methodInfo.placeLabel(end);
    }

}

////// END OF FILE //////
