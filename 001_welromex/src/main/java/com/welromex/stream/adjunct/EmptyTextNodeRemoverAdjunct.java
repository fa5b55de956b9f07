/*
 * Provides streaming support for an expression that drops empty text nodes from its operand. The
 * watch maker matches the operand as a streaming pattern and collects the matches with a
 * SimpleContentWatch. The feed maker wraps the output in an EmptyTextNodeRemoverFeed.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.EmptyTextNodeRemoverFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.SimpleContentWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class EmptyTextNodeRemoverAdjunct extends StreamingAdjunct {
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) {
        EmptyTextNodeRemover scc = (EmptyTextNodeRemover) expression;
        // An operand that reads nothing from the stream gets no watch, and null is returned before
        // any pattern is attempted.
        if (!ExpressionInverter.consumesStream(scc)) {
            return null;
        }
        Expression select = scc.getBaseExpression();
        // The pattern is built from the operand rather than from the wrapping expression.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // Each watch shares the single pattern built above.
                    SimpleContentWatch watch = new SimpleContentWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public FeedMaker getFeedMaker(final Expression expression, int arg) {
        // Only operand position 0 gets a feed, and any other position yields null.
        if (arg != 0) {
            return null;
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new EmptyTextNodeRemoverFeed(expression, out, contextStack);
            }
        };

    }
}
