/*
 * Streams string() when its argument yields a streaming pattern, making a StringValueWatch on each
 * call with that pattern and out as its feed. Otherwise it returns null, leaving the pattern
 * maker's reasons in reasonsForFailure.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.StringValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.pattern.Pattern;

/**
 * Adjunct for the string() function
 */

public class StringFnAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {
        // The pattern is built from the first argument, so the watch matches that argument's nodes
        // rather than the context item.
        final Expression select = ((StringFn)expression).getArguments()[0];
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    Watch watch = new StringValueWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }
}
