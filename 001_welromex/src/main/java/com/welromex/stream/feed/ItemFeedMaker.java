package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A FeedMaker for an expression whose streamed form is an ItemFeed. Asked for an event feed, it
 * makes the same item feed, since its items reach the receiver through the Feeds above it.
 */
public abstract class ItemFeedMaker implements FeedMaker {

    /**
     * The narrowed return type obliges subclasses to produce an ItemFeed even when asked through
     * the FeedMaker interface.
     */
    public abstract ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;

    /**
     * The event form is the same item feed, built with the same out and context stack.
     */
    public Feed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
        return makeItemFeed(watchManager, out, contextStack);
    }
}
