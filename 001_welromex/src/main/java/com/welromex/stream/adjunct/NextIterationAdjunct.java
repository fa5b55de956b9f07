package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.NextIterationFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Supplies the streaming feed for an xsl:next-iteration one of whose parameters reads the
 * streamed input.
 */
public class NextIterationAdjunct extends StreamingAdjunct {
    /**
     * arg is not checked here; it is handed to the feed as its last argument.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expr, final int arg) {
        // The operands are the parameters' select expressions, in order, so arg is the number of
        // the streamed parameter.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new NextIterationFeed(expr, out, contextStack, arg);
            }
        };
    }
}
