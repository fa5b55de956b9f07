package com.welromex.bytecode.util;

import net.sf.saxon.expr.Expression;

/**
 * Checked exception signalling that an expression cannot be turned into byte code, carrying the
 * expression and a reason when these are known.
 */
public class CannotCompileException extends Exception {

    private Expression uncompilableExpression;
    private String reason;

    /**
     * Create the CannotCompileException object with unknown reason and position
     */
    public CannotCompileException() {

    }

    /**
     * Create the CannotCompileException object with unknown reason but known position
     *
     * @param expression the expression that cannot be compiled
     */
    public CannotCompileException(/*@NotNull*/ Expression expression) {
        uncompilableExpression = expression;
    }

    /**
     * Create the CannotCompileException object giving a reason but unknown position
     *
     * @param explain an explanation why the compilation failed
     */
    public CannotCompileException(String explain) {
        reason = explain;
    }

    /**
     * Create the CannotCompileException object giving the reason and position
     *
     * @param expression the expression that cannot be compiled
     * @param explain an explanation why the compilation failed
     */
    public CannotCompileException(/*@Nullable*/ Expression expression, String explain) {
        uncompilableExpression = expression;
        reason = explain;
    }

    /**
     * Get a message explaining the problem. If the uncompilable expression is known, this
     * gives its class and its string form, followed by the reason in parentheses if one
     * is available; otherwise it is the reason, or an empty string if there is none.
     */

    /*@NotNull*/
    @Override
    public String getMessage() {
        if (uncompilableExpression == null) {
            // Never returns null; with neither expression nor reason the message is empty.
            return (reason == null ? "" : reason);
        } else {
            // Gives the expression's class, then its string form, then the reason in parentheses
            // when there is one.
            return uncompilableExpression.getClass().toString() + ": " + uncompilableExpression.toString() +
                    (reason == null ? "" : " (" + reason + ")");
        }
    }

    /**
     * Get the expression that cannot be compiled as byte code
     */

    /*@Nullable*/
    public Expression getExpression() {
        return uncompilableExpression;
    }
}
