package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A WatchMaker makes the Watch of a streamable expression each time the streamed route through
 * that expression is instantiated (for example once for each node matched by a streamed template)
 */
public interface WatchMaker {

    /**
     * Make a Watch
     *
     * @param watchManager the WatchManager with which the watch (or the watches it creates) will be
     *                     registered
     * @param out          the Feed to which the watch sends its results
     * @param contextStack the stack of dynamic contexts
     * @return the new Watch
     * @throws XPathException if the watch cannot be made
     */
    Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException;
}
