package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.AtomizerFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.TypedValueWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * This class is the adjunct to an Atomizer instruction: that is, the Atomizer instruction
 * together with the additional logic needed to execute this expression in streaming mode.
 */

public class AtomizerAdjunct extends StreamingAdjunct {

    /**
     * Create a WatchMaker for the expression (if it is streamable, "as a matter of choice"
     *
     * @param stuff the expression being converted into stream form
     * @return WatchMaker if stuff is a streamable expression; null if not
     */
    @Override
    public WatchMaker getWatchMaker(Expression stuff, List<String> reasonsForFailure) {
        Expression select = ((Atomizer) stuff).getBaseExpression();
        // A null pattern means the base expression cannot be turned into a streaming selection,
        // and null is returned so the caller can try another strategy.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> state) {
                    // The watch delivers the typed value of each selected node to the output feed.
                    Watch watch = new TypedValueWatch(out, state);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Create a FeedMaker for the expression (for use in consuming mode)
     *
     * @param stuff the expression being adjuncted
     * @return a FeedMaker for the expression, in consuming mode
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new AtomizerFeed(stuff, out, state);
            }
        };
    }

}
