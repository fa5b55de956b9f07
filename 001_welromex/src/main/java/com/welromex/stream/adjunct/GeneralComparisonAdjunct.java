package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.GeneralComparisonFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Supplies the streaming feed for a general comparison one of whose operands is streamed input.
 */
public class GeneralComparisonAdjunct extends StreamingAdjunct {
    /**
     * arg is passed on unchanged, so either operand of the comparison may be the streamed one.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expr, final int arg) {
        // The feed is told which operand is pushed; the other one is evaluated in full.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new GeneralComparisonFeed(expr, arg, out, contextStack);
            }
        };
    }
}
