package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A FeedMaker makes the Feed of an expression each time the streamed route through that
 * expression is instantiated. The Feed can be made in one of two forms: an item feed, which
 * passes the items it computes to the next Feed, or an event feed, which writes its result as
 * events to the receiver of the current dynamic context.
 */
public interface FeedMaker {

    /**
     * Make a Feed that delivers its results as items to the supplied Feed
     *
     * @param watchManager the WatchManager controlling the streamed evaluation
     * @param out          the next Feed up the pipeline
     * @param contextStack the stack of dynamic contexts
     * @return the new Feed
     * @throws XPathException if the Feed cannot be made
     */
    Feed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;

    /**
     * Make a Feed that delivers its results as events to the receiver of the dynamic context
     *
     * @param watchManager the WatchManager controlling the streamed evaluation
     * @param out          the next Feed up the pipeline (opened and closed with the new Feed)
     * @param contextStack the stack of dynamic contexts
     * @return the new Feed
     * @throws XPathException if the Feed cannot be made
     */
    Feed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;
}
