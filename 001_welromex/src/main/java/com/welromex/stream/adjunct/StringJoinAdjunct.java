package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.StringJoinFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Supplies the streaming feed for a string-join() call over streamed input.
 */
public class StringJoinAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        // Only the sequence is joined item by item; a streamed separator is buffered.
        if (arg != 0) {
            return super.getFeedMaker(expr, arg);
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new StringJoinFeed(expr, out, contextStack);
            }
        };
    }
}
