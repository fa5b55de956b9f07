/*
 * Supplies the streaming pieces for an aggregate call that counts its first argument. The watch
 * maker matches that argument against the stream as a pattern, and the feed maker wraps the
 * downstream feed in a CountFeed. The pattern is built once, when the watch maker is requested,
 * and every watch that maker produces shares it.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.CountFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.CountWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class CountAdjunct extends StreamingAdjunct {
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) {
        Aggregate c = (Aggregate) expression;
        Expression select = c.getArguments()[0];
        // When no streaming pattern can be made from the argument, null is returned and this call
        // gets no watch maker.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    CountWatch watch = new CountWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) {
        // The argument position is ignored, so every operand gets the same CountFeed maker.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new CountFeed(expr, out, contextStack);
            }
        };
    }
}
