package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.AdjacentTextNodeMergerFeed;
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

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Subclass of StreamingAdjunct for the AdjacentTextNodeMerger expression
 */

public class AdjacentTextNodeMergerAdjunct extends StreamingAdjunct {

    /**
     * Create a WatchMaker for filtering selection of the streamed input
     *
     * @param stuff          the expression being converted into stream form
     * @param reasonsForFailure list to add a reason for failure if needed
     * @return WatchMaker if stuff is a streamable expression; null if not
     */
    @Override
    public WatchMaker getWatchMaker(Expression stuff, List<String> reasonsForFailure) {
        AdjacentTextNodeMerger scc = (AdjacentTextNodeMerger)stuff;
        // Only a merger whose base expression reads the streamed input gets a watch; otherwise
        // null tells the caller this adjunct has no streaming role here.
        if (!ExpressionInverter.consumesStream(scc)) {
            return null;
        }
        Expression select = scc.getBaseExpression();
        // A null pattern means the base expression is not a streamable selection; reasons for that
        // are added to reasonsForFailure.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    // A new watch is built for each invocation, so the final pattern is the only
                    // state shared between watches.
                    SimpleContentWatch watch = new SimpleContentWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Create a Feed for use with the expression when used in push processing
     *
     * @param stuff the expression being converted into stream form
     * @return FeedMaker if arg is 0; null if not
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) {
        // Only operand 0, the base expression, can feed this merger; any other operand index
        // yields no feed maker.
        if (arg != 0) {
            return null;
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new AdjacentTextNodeMergerFeed(stuff, out, state);
            }
        };
    }

}
