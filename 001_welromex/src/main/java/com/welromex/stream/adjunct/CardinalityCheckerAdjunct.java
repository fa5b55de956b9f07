package com.welromex.stream.adjunct;

import com.welromex.stream.feed.CardinalityCheckingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Supplies the streaming feed for a cardinality check of streamed input.
 */
public class CardinalityCheckerAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) {
        // The same feed is used whatever the value of arg, so any operand can be the streamed one.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // A new feed is made each time the inversion is instantiated.
                return new CardinalityCheckingFeed(expr, out, contextStack);
            }
        };
    }
}
