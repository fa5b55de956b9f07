package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * ToStringCompiler is a base class for a category of ExpressionCompiler
 * whose result is naturally a string; the item form is produced from the string form.
 */
public abstract class ToStringCompiler extends ToItemCompiler {

    /**
     * Perform compilation when the result of the expression is to be expressed as an item
     *
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if compilation is not possible
     */
    @Override
    public final void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The string form is made the only way to get an item, and final keeps subclasses from
        // overriding it.
        compileItemFromString(compiler, expression);
    }

}
