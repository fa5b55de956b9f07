/*
 * Computes string-join over a streamed sequence. append adds each item's string value to a buffer
 * and inserts the separator between items, and close sends the joined string to the result feed. A
 * null buffer marks that no item has arrived yet, which is also how the first item is told apart
 * from later ones.
 */
package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

public class StringJoinFeed extends ItemFeed {

    private FastStringBuffer buffer = null;
    private CharSequence sep = null;

    public StringJoinFeed(Expression exp, Feed result, Stack<XPathContext> contextStack) {
        super(exp, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        if (buffer == null) {
            buffer = new FastStringBuffer(100);
            buffer.append(item.getStringValueCS());
        } else {
            // The separator is evaluated once, on the second item, so single or empty input never
            // evaluates it. Without a second argument it is a zero-length string.
            if (sep == null) {
                if (((StringJoin) getExpression()).getNumberOfArguments() == 2) {
                    Expression sepExpr = ((StringJoin) getExpression()).getArguments()[1];
                    sep = sepExpr.evaluateItem(getContext()).getStringValueCS();
                } else {
                    sep = "";
                }
            }
            buffer.append(sep);
            buffer.append(item.getStringValueCS());
        }
    }

    public void close() throws XPathException {
        // Empty input yields a zero-length string, not an empty sequence. For example, ("a", "b")
        // joined with "-" gives "a-b", and no items give "".
        if (buffer == null) {
            getResult().append(StringValue.EMPTY_STRING);
        } else {
            getResult().append(new StringValue(buffer));
        }
        // Resetting to null makes the next sequence start again at its first item.
        buffer = null;
        getResult().close();
    }
}
