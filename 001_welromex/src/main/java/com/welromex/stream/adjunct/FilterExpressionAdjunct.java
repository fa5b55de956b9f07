/*
 * Supplies the feed maker for a filter expression applied to streamed input. It first rejects
 * predicates that cannot be evaluated as items pass one at a time. Accepted expressions get a new
 * FilterExpressionFeed for each downstream feed.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.Streamability;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.FilterExpressionFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class FilterExpressionAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        FilterExpression f = (FilterExpression)expr;
        // the predicate uses last()
        if ((f.getControlledExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Cannot use last() in a predicate applied to the streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator(f);
            throw err;
        }
        // Navigation along preceding or following axes from a streamed node is refused with the
        // same error code as last().
        if (Streamability.selectsSideways(f.getControlledExpression())) {
            XPathException err = new XPathException("Cannot use preceding/following axes in a predicate applied to the streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator(f);
            throw err;
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new FilterExpressionFeed(expr, out, contextStack);
            }
        };
    }
}
