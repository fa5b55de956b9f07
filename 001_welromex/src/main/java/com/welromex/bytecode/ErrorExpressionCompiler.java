package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

/**
 * ErrorExpressionCompiler outputs byte code for an ErrorExpression.
 */
public class ErrorExpressionCompiler extends ExpressionCompiler {

    /**
     * Compile an Expression to an Item.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The error found at compile time is raised at run time instead. The generated code builds
        // and throws an XPathException with the same message, error code and type-error flag, and
        // uses this expression's location.
        ErrorExpression exp = (ErrorExpression) expression;
        XPathException err = exp.getException();
        throwXPathException(compiler, err.getMessage(), err.getErrorCodeLocalPart(), expression, err.isTypeError());

    }

    /**
     * Compile an Expression to an SequenceIterator.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The generated code always throws, so every other mode can reuse compileToItem. No result
        // of any kind is ever left on the stack.
        compileToItem(compiler, expression);
    }

    /**
     * Compile an Expression to an BooleanValue.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToItem(compiler, expression);
    }

    /**
     * Compile an Expression to an Push.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToItem(compiler, expression);
    }

    /**
     * Compile an Expression to an primitive.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        compileToItem(compiler, expression);
    }


}
