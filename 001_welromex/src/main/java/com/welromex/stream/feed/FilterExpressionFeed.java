package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.NumericValue;

/**
 * A <tt>FilterExpressionFeed</tt> is a kind of Feed that implements the filter E1[E2] by excluding
 * those items of the input sequence E1 that do not satisfy the filter condition E2
 */
public class FilterExpressionFeed extends ItemFeed {

    Expression filter;
    XPathContext localContext;
    ManualIterator manual;
    boolean isPositional;

    public FilterExpressionFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        // The predicate E2, evaluated once for each item.
        filter = ((FilterExpression)expr).getControlledExpression();
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        isPositional = ((FilterExpression)expr).isPositional(localContext.getConfiguration().getTypeHierarchy());
    }

    public void open() throws XPathException {
        manual.setPosition(0);
        super.open();
    }

    public void append(Item item) throws XPathException {
        manual.setContextItem(item);
        boolean matches;
        // Position is advanced only for a positional filter; otherwise it is never read, and the
        // effective boolean value of the predicate is enough.
        if (isPositional) {
            manual.incrementPosition();
            SequenceIterator pred = filter.iterate(localContext);
            Item first = pred.next();
            // A single number is compared with the position; any other value gives its
            // effective boolean value.
            matches = first instanceof NumericValue && pred.next() == null
                    ? ((NumericValue) first).compareTo(manual.position()) == 0
                    : ExpressionTool.effectiveBooleanValue(filter.iterate(localContext));
        } else {
            matches = filter.effectiveBooleanValue(localContext);
        }
        if (matches) {
            getResult().append(item);
        }
    }
}
