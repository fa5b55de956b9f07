package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * This class is the adjunct to a CopyOf instruction: that is, the CopyOf instruction
 * together with the additional logic needed to execute this instruction in streaming mode.
 * It covers the case where the CopyOf instruction is used to copy nodes
 * selected from the original document.
 */

public class CopyOfAdjunct extends StreamingAdjunct {

    /**
     * Create a WatchMaker for the expression (if it is streamable, "as a matter of choice"
     *
     * @param stuff the expression being converted into stream form
     * @return WatchMaker if stuff is a streamable expression; null if not
     */
    @Override
    public WatchMaker getWatchMaker(Expression stuff, List<String> reasonsForFailure) {
        Expression select = ((CopyOf)stuff).getSelectExpression();
        // A null pattern means the select expression is not a streamable selection, so null is
        // returned and the reason is added to reasonsForFailure.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> state) {
                    // The watch copies each node matched by the selection to the output feed.
                    CopyOfWatch watch = new CopyOfWatch(out, state);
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
     * @param stuff the expression being adjuncted
     * @return a FeedMaker for the expression, in consuming mode
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) throws XPathException {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new ItemFeed(stuff, out, state) {
                    @Override
                    public void append(Item item) throws XPathException {
                        // Items arriving in consuming mode are already the selected nodes, so they
                        // are passed on unchanged to the result.
                        getResult().append(item);
                    }
                };
            }
        };
    }

}
