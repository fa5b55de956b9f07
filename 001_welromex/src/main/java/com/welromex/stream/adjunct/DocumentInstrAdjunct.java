/*
 * Handles a document-node constructor during streaming. The feed maker wraps the downstream feed
 * in a ComplexNodeEventFeed, and the two static methods bracket the content with start and end
 * document events on the receiver of the innermost context. processLeft must run before the
 * content and processRight after it, with the same context on top of the stack both times.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.ComplexNodeEventFeed;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public class DocumentInstrAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int arg) {
        return new EventFeedMaker() {
            @Override
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ComplexNodeEventFeed(expression, out, contextStack);
            }
        };
    }

    /**
     * The state stack is neither read nor changed here, so processRight has nothing to pop.
     */
    public static void processLeft(Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException {
        XPathContext context = contextStack.peek();
        context.getReceiver().startDocument(0);
    }

    public static void processRight(Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException {
        XPathContext context = contextStack.peek();
        Receiver out = context.getReceiver();
        out.endDocument();
    }
}
