/*
 * Compiles a function-literal expression by passing the literal's existing value object to
 * allocateStatic, without compiling any subexpression.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.functions.hof.FunctionLiteral;

import net.sf.saxon.expr.Expression;

public class FunctionItemExpressionCompiler extends ToItemCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The cast requires a FunctionLiteral.
        Object newInstance = ((FunctionLiteral)expression).getValue();
        allocateStatic(compiler, newInstance);
    }

}
