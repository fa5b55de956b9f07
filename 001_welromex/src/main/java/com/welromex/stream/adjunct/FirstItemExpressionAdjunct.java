/*
 * Supplies a feed for a first-item expression that forwards only the first item it receives and
 * drops the rest.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class FirstItemExpressionAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        final FirstItemExpression fie = (FirstItemExpression)expr;
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ItemFeed(fie, out, contextStack) {
                    // Counts the items seen since the last close, and the post-increment means the
                    // test sees 0 only on the first append. For example, when items a, b and c
                    // arrive, position goes 0, 1, 2, 3 and only a reaches the result.
                    int position = 0;

                    @Override
                    public void append(Item item) throws XPathException {
                        if (position++ == 0) {
                            getResult().append(item);
                        }
                    }

                    @Override
                    public void close() throws XPathException {
                        super.close();
                        // The counter resets after closing, so a later round of appends again
                        // forwards its own first item.
                        position = 0;
                    }
                };
            }
        };
    }
}
