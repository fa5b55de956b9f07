package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * A <tt>CardinalityCheckingFeed</tt> checks that the required cardinality is present in the result,
 * throwing an error if not. Cardinality checks may arise from constructs such as sequence type matches,
 * function calls, or explicit use of the zero-or-one(), one-or-more() functions or similar.
 */
public class CardinalityCheckingFeed extends ItemFeed {

    /**
     * Counts items seen, stopping at 3; only the first and second items need checking, and the cap
     * keeps long streams from overflowing the counter.
     */
    private int count = 0;
    private int requiredCardinality;

    /**
     * Constructor.
     * @param checker the CardinalityChecker expression that is the equivalent, non-streamed, expression: it is
     * provided for its access to raw data such as the required cardinality.
     * @param result the next Feed in the pipeline
     * @param contextStack the dynamic evaluation context
     */

    public CardinalityCheckingFeed(Expression checker, Feed result, Stack<XPathContext> contextStack) {
        super(checker, result, contextStack);
        // The required cardinality is read once here and not looked up on each item.
        this.requiredCardinality = ((CardinalityChecker) checker).getRequiredCardinality();
    }

    /**
     * Pass the item on to the output Feed, checking the cardinality.
     *
     * @param item   the atomic value or node to be appended to the result.
     * @throws XPathException if a component of the stream pipeline fails
     */

    public void append(Item item) throws XPathException {
        // Errors are raised before the offending item is appended, so the next feed never receives
        // an item that breaks the cardinality.
        if (count <= 2) {
            count++;
            // ALLOWS_ZERO on its own means only the empty sequence is allowed, so the first item
            // is already an error.
            if (count == 1 && requiredCardinality == StaticProperty.ALLOWS_ZERO) {
                RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
                typeError("The only value allowed for the " + role.getMessage() + " is an empty sequence",
                        role.getErrorCode());
            } else if (count == 2 && !Cardinality.allowsMany(requiredCardinality)) {
                RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
                typeError("A sequence of more than one item is not allowed as the " + role.getMessage(),
                        role.getErrorCode());
            }
        }
        getResult().append(item);
    }


    /**
     * Pass on the close() event to the next Feed in the configuration.
     *
     * @throws net.sf.saxon.trans.XPathException if any downstream error occurs
     */

    public void close() throws XPathException {
        // Emptiness can only be known once the input ends, so this check belongs in close.
        if (count == 0 && !Cardinality.allowsZero(requiredCardinality)) {
            RoleLocator role = ((CardinalityChecker) getExpression()).getRoleLocator();
            typeError("An empty sequence is not allowed as the " + role.getMessage(),
                    role.getErrorCode());
        }
        count = 0;
        getResult().close();
    }

    private void typeError(String message, String errorCode) throws XPathException {
        XPathException e = new XPathException(message, getExpression());
        e.setIsTypeError(true);
        e.setErrorCode(errorCode);
        throw e;
    }
}
