package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.XPathContext;

/**
 * A WatchMaker that makes a VoidWatch: a watch that selects nothing, used where a streamed
 * construct is to consume none of the input and produce no output
 */
public class VoidWatchMaker implements WatchMaker {

    /**
     * A single instance serves all callers; each call still makes a new watch bound to its own out
     * and context stack.
     */
    private static VoidWatchMaker THE_INSTANCE = new VoidWatchMaker();

    public static VoidWatchMaker getInstance() {
        return THE_INSTANCE;
    }

    private VoidWatchMaker() {
    }

    public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
        return new VoidWatch(out, contextStack);
    }
}
