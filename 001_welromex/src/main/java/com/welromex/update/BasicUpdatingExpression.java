package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The common superclass of the primitive updating expressions of XQuery Update: insert, delete,
 * rename, replace node and replace value of. Such an expression returns no value; its effect is
 * the pending update actions that its evaluatePendingUpdates() method adds to a pending update
 * list.
 */

public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Determine whether this is an updating expression as defined in the XQuery update specification
     * @return true: these are the primitive updating expressions
     */

    public boolean isUpdatingExpression() {
        // Every subclass inherits true, whatever its operands, so any code that tests this flag
        // treats all of them as updating.
        return true;
    }

    /**
     * Determine the static cardinality: the value of an updating expression is always an
     * empty sequence
     * @return {@link StaticProperty#EMPTY}
     */

    protected int computeCardinality() {
        // Declaring the result empty lets static type checking treat the expression as yielding
        // nothing, whatever its operands hold.
        return StaticProperty.EMPTY;
    }

    /**
     * Determine the item type of the (always empty) value
     * @param th the type hierarchy cache
     * @return the type of the empty sequence
     */

    public ItemType getItemType(TypeHierarchy th) {
        // ErrorType is the item type of a sequence that can hold no items; it must stay consistent
        // with the EMPTY cardinality above.
        return ErrorType.getInstance();
    }

    /**
     * Evaluate the expression as a value: the value is an empty sequence (and iterate() gives an
     * empty iterator). The effect of the expression is obtained only through
     * evaluatePendingUpdates().
     * @param context the dynamic context
     * @return null, the empty sequence
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Null stands for the empty sequence, so evaluating the expression as a value leaves every
        // tree unchanged.
        return null;
    }

    /**
     * Get the compiler of this expression: each updating expression names its own (an
     * interpreting one, since the interpreter builds the pending update list).
     * @return the expression compiler
     */

    public abstract ExpressionCompiler getExpressionCompiler();
}
