package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.FunctionItem;

/**
 * A literal whose value is a function item known at compile time: a named function reference such
 * as fn:concat#3, or an inline function.
 */
public class FunctionLiteral extends Literal {

    /**
     * Create the literal
     * @param value the function item
     */
    public FunctionLiteral(FunctionItem value) {
        super(value);
    }

    /**
     * Get the function item
     * @return the function item that is the value of this literal
     */
    public FunctionItem getValue() {
        // The cast always holds, because the constructor accepts only a function item.
        return (FunctionItem) super.getValue();
    }

    public Expression copy() {
        // The copy shares the same function item.
        return new FunctionLiteral(getValue());
    }
}
