package com.welromex.stream.feed;

import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A FeedMaker for an instruction whose streamed form writes events to the receiver of the
 * dynamic context (an EventFeed). Asked for an item feed, it makes the same event feed.
 */
public abstract class EventFeedMaker implements FeedMaker {

    /**
     * Subclasses build the Feed that writes the instruction's result as events to the receiver of
     * the dynamic context.
     */
    public abstract Feed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;

    /**
     * Both forms are the same Feed, so a caller asking for items gets the event feed built with
     * the same out and context stack.
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
        return makeEventFeed(watchManager, out, contextStack);
    }
}
