/*
 * Provides the watch maker for an aggregate call that tests whether its first argument selects
 * anything in streamed input. That argument is turned into a streaming pattern once. Each watch
 * made is an ExistsWatch holding the whole call and the shared pattern.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.ExistsWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.pattern.Pattern;

public class ExistsAdjunct extends StreamingAdjunct {
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) {
        Aggregate c = (Aggregate) expression;
        Expression select = c.getArguments()[0];
        // With no streaming pattern, the method returns null and the call gets no watch.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    ExistsWatch watch = new ExistsWatch(expression, out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }
}
