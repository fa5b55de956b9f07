package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ProcessRegexMatchInstruction;

/**
 * ExpressionCompiler for instructions of class ProcessRegexMatchInstruction
 */
public class ProcessRegexMatchInstructionCompiler extends ToPushCompiler {
    /**
     * Compile a ToPushExpression. This implementation delegates to the instruction's own
     * process method, passing the current XPathContext.
     *
     * @param compiler   - the controlling compiler object
     * @param expression - the ToPushExpression
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          - if the expression could not be compiled.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // No code is generated for the instruction's body.
        final Generator generator = compiler.getCurrentGenerator();
        ProcessRegexMatchInstruction pmi = (ProcessRegexMatchInstruction)expression;
        // The instruction object itself is stored as a static. Its own process method runs at
        // run time with the current context.
        allocateStatic(compiler, pmi);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(ProcessRegexMatchInstruction.class,
                "process", XPathContext.class);
    }
}
