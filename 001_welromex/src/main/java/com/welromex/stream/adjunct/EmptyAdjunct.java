/*
 * Provides the watch maker for an aggregate call that tests its first argument for emptiness in
 * streamed input. That argument becomes a streaming pattern, and each watch made is an EmptyWatch
 * given the whole call expression and the pattern. When no pattern can be built, null is returned
 * and no watch is available.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.EmptyWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.pattern.Pattern;

public class EmptyAdjunct extends StreamingAdjunct {
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) {
        Aggregate c = (Aggregate) expression;
        Expression select = c.getArguments()[0];
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // Besides the shared pattern, the watch is given the full call expression.
                    EmptyWatch watch = new EmptyWatch(expression, out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }
}
