/*
 * Streams atomization of a single item when its base expression yields a streaming pattern. Each
 * watch made is a TypedValueWatch that matches with that pattern and is given out as its feed.
 * With no pattern, null is returned and the pattern maker's reasons remain in reasonsForFailure.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.TypedValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;

/**
 * Adjunct for streaming atomization of a singleton.
 */

public class SingletonAtomizerAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {
        final Expression select = ((SingletonAtomizer)expression).getBaseExpression();
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // A new watch is made on each call, while the pattern is shared among them
                    // all.
                    Watch watch = new TypedValueWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else{
            return null;
        }
    }
}
