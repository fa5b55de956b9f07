package com.welromex.stream;

import com.welromex.stream.feed.DecomposingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The inverted (streamed) form of an expression. It is the route from the expression down to the
 * one subexpression that reads the streamed input: a list of push actions, one for each expression
 * on the route, outermost first, each of which makes the Feed of its expression; and at the end
 * of the route a WatchMaker, which makes the Watch that selects the streamed nodes. Instantiating
 * the inversion makes the Feeds and the Watch, chained so that the Watch's results flow up
 * through the Feeds.
 */
public class Inversion {

    /**
     * One step of the route: the Feed of one expression, receiving the items of its streamed
     * operand
     */
    public static class PushAction {
        /**
         * Makes the Feed of the expression
         */
        public FeedMaker feedMaker;
        /**
         * Which form of Feed is made: Expression.EVENT_FEED_METHOD (32) for an event feed, otherwise
         * an item feed
         */
        public int pushMethod;
        /**
         * The index, among the expression's subexpressions, of the operand that reads the stream
         */
        public int streamingChildSequence;
        /**
         * The expression (for diagnostics); may be null
         */
        public Expression expression;

        /**
         * Shallow copy: the FeedMaker and the expression are shared with the original, but the
         * fields can then be changed on the copy alone.
         */
        public PushAction copy() {
            PushAction a = new PushAction();
            a.feedMaker = feedMaker;
            a.pushMethod = pushMethod;
            a.streamingChildSequence = streamingChildSequence;
            a.expression = expression;
            return a;
        }
    }

    private Expression expression;
    private WatchMaker watchMaker;
    /**
     * Kept outermost first: index 0 is the outer end of the route and the last entry is the
     * expression nearest the watch.
     */
    private List<PushAction> pushActions = new ArrayList<PushAction>();

    /**
     * Create an inversion consisting of a watch alone
     *
     * @param expression the expression whose watch this is
     * @param watchMaker makes the watch
     */
    public Inversion(Expression expression, WatchMaker watchMaker) {
        this.expression = expression;
        this.watchMaker = watchMaker;
    }

    /**
     * Add a push action at the start (the outer end) of the route
     *
     * @param action the push action of the expression that contains the route so far
     */
    public void prepend(PushAction action) {
        // The route is built from the watch outward, so each enclosing expression goes in front of
        // the ones already added.
        pushActions.add(0, action);
    }

    /**
     * Copy the route, so that actions can be added to the copy without changing this one
     *
     * @return the copy
     */
    public Inversion copy() {
        // The list and its actions are new objects, so a later prepend on the copy leaves this
        // route's list and actions unchanged.
        Inversion inv = new Inversion(expression, watchMaker);
        for (PushAction a : pushActions) {
            inv.pushActions.add(a.copy());
        }
        return inv;
    }

    /**
     * Instantiate the route: make its Feeds, outermost first, and the Watch at its end
     *
     * @param watchManager the WatchManager with which the watch will be registered
     * @param out          the Feed that receives the result of the outermost expression; if null,
     *                     the result goes to the receiver of the current dynamic context
     * @param contextStack the stack of dynamic contexts
     * @return the Watch, whose results flow up through the Feeds to out
     * @throws XPathException if a Feed or the Watch cannot be made
     */
    public Watch getWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
        // Feeds are made outermost first because each needs the Feed it writes to. For a route [A,
        // B], A's feed writes to out, B's feed writes to A's feed, and the watch writes to B's
        // feed.
        Feed feed = out;
        if (feed == null) {
            // A DecomposingFeed never opens or closes the receiver, so this receiver stays under
            // its owner's control.
            feed = new DecomposingFeed(contextStack.peek().getReceiver());
        }
        for (PushAction action : pushActions) {
            // Any pushMethod other than EVENT_FEED_METHOD gets an item feed.
            if (action.pushMethod == Expression.EVENT_FEED_METHOD) {
                feed = action.feedMaker.makeEventFeed(watchManager, feed, contextStack);
            } else {
                feed = action.feedMaker.makeItemFeed(watchManager, feed, contextStack);
            }
        }
        // The watch is made last, over the innermost Feed. With no push actions it writes straight
        // to out or to the context's receiver.
        return watchMaker.makeWatch(watchManager, feed, contextStack);
    }

    /**
     * Show the route, for diagnostics
     *
     * @param out the destination
     */
    public void explain(ExpressionPresenter out) {
        // Output shape: one push element per action, in route order, then a single watch element.
        out.startElement("inversion");
        for (PushAction action : pushActions) {
            out.startElement("push");
            out.emitAttribute("method", action.pushMethod == Expression.EVENT_FEED_METHOD ? "event" : "item");
            out.emitAttribute("operand", action.streamingChildSequence + "");
            if (action.expression != null) {
                out.emitAttribute("expression", action.expression.getExpressionName());
            }
            out.endElement();
        }
        out.startElement("watch");
        if (expression != null) {
            out.emitAttribute("expression", expression.getExpressionName());
        }
        out.endElement();
        out.endElement();
    }
}
