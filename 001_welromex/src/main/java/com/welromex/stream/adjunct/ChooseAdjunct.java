/*
 * Streams an xsl:choose in one of two shapes, chosen by checkConditions. When the first condition
 * does not consume the stream, conditions are tested against the context on top of the stack at
 * the moment a watch or feed is made, and the first true branch supplies the inverted watch or the
 * feed. When the first condition does consume the stream, an ItemFeed receives that condition's
 * result items. It treats each item as the first test and runs the matching branch action in pull
 * mode. checkConditions enforces the SXST0066 rules for both paths.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.VoidWatchMaker;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * This class is the adjunct to an xsl:choose instruction: that is, the Choose instruction
 * together with the additional logic needed to execute this instruction in streaming mode.
 * It obeys the conditions of the choose expression and invokes the chosen Watch or Feed.
 */

public class ChooseAdjunct extends StreamingAdjunct {

    /**
     * Create a WatchMaker for the expression (if it is streamable, "as a matter of choice"
     *
     * @param stuff the expression being converted into stream form
     * @return WatchMaker if stuff is a streamable expression; null if not
     */
    @Override
    public WatchMaker getWatchMaker(final Expression stuff, List<String> reasonsForFailure) throws XPathException {
        final Choose exp = (Choose) stuff;
        final Expression[] conditions = exp.getConditions();
        final Expression[] actions = exp.getActions();
        final Configuration config = getConfiguration();

        // checkConditions throws on an illegal mix of consuming conditions and actions. Otherwise
        // it reports whether only the first condition consumes.
        boolean firstConditionConsumes = checkConditions(conditions, actions);
        if (!firstConditionConsumes) {
            ExpressionInverter inverter = new ExpressionInverter(config);
            // One inversion is built per condition before any watch exists, using actions[i] for
            // each condition index i. The returned WatchMaker therefore only picks among
            // precomputed inversions.
            final Inversion[] invertedActions = new Inversion[conditions.length];
            for (int i = 0; i < conditions.length; i++) {
                invertedActions[i] = inverter.invertExpression(actions[i]);
            }
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                    // Conditions are evaluated once, when the watch is made, not per streamed
                    // node. They are tested in order, and the first true one wins, so later
                    // branches are never examined after a match.
                    for (int i = 0; i < conditions.length; i++) {
                        boolean b;
                        try {
                            b = conditions[i].effectiveBooleanValue(state.peek());
                        } catch (XPathException e) {
                            // maybeSetLocation attaches the failing condition's location to the
                            // error before it is rethrown.
                            e.maybeSetLocation(conditions[i]);
                            throw e;
                        }
                        if (b) {
                            return invertedActions[i].getWatch(watchManager, out, state);
                        }
                    }
                    // When no condition is true, the void watch is used.
                    return VoidWatchMaker.getInstance().makeWatch(watchManager, out, state);
                }
            };
        }
        // Null means no watch form is offered when the first condition consumes the stream. That
        // case is handled only by getFeedMaker's item feed.
        return null;
    }

    /**
     * Create a FeedMaker for the expression (for use in consuming mode)
     *
     * @param stuff the expression being adjuncted
     * @return a FeedMaker for the expression, in consuming mode
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) throws XPathException {
        final Choose exp = (Choose) stuff;
        final Expression[] conditions = exp.getConditions();
        final Expression[] actions = exp.getActions();
        getConfiguration();
        boolean firstConditionConsumes = checkConditions(conditions, actions);
        if (!firstConditionConsumes) {
            final FeedMaker[] feedMakers = new FeedMaker[conditions.length];
            for (int i = 0; i < conditions.length; i++) {
                // Each action gets the FeedMaker of its own adjunct, with the branch index passed
                // as the arg value.
                feedMakers[i] = makeStreamingAdjunct(actions[i], getConfiguration()).getFeedMaker(actions[i], i);
            }

            return new FeedMaker() {
                // makeEventFeed and makeItemFeed follow the same first-true-condition selection.
                // They differ only in which method of the chosen branch's FeedMaker they call.
                public Feed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                    for (int i = 0; i < conditions.length; i++) {
                        boolean b;
                        try {
                            b = conditions[i].effectiveBooleanValue(state.peek());
                        } catch (XPathException e) {
                            e.maybeSetLocation(conditions[i]);
                            throw e;
                        }
                        if (b) {
                            return feedMakers[i].makeEventFeed(watchManager, out, state);
                        }
                    }
                    // No true condition yields a null feed.
                    return null;
                }

                public Feed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                    for (int i = 0; i < conditions.length; i++) {
                        boolean b;
                        try {
                            b = conditions[i].effectiveBooleanValue(state.peek());
                        } catch (XPathException e) {
                            e.maybeSetLocation(conditions[i]);
                            throw e;
                        }
                        if (b) {
                            return feedMakers[i].makeItemFeed(watchManager, out, state);
                        }
                    }
                    return null;
                }
            };
        } else {
             // In this path the first condition is the consumer, so this feed receives the items
             // it produces.
             return new ItemFeedMaker() {
                 public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                     return new ItemFeed(stuff, out, state) {
                         @Override
                         public void append(Item item) throws XPathException {
                             // An item equal to BooleanValue.TRUE runs actions[0]. Any other item
                             // falls through to conditions 1 onward, evaluated against the feed's
                             // context. For example, with conditions [c0, c1, c2], a FALSE item,
                             // c1 false and c2 true, only the output of actions[2] is appended. If
                             // none is true, nothing is appended for that item.
                             if (item.equals(BooleanValue.TRUE)) {
                                 SequenceIterator seq = actions[0].iterate(getContext());
                                 Item r;
                                 while ((r = seq.next()) != null) {
                                     getResult().append(r);
                                 }
                                 return;
                             } else {
                                 for (int i = 1; i < conditions.length; i++) {
                                     // Later conditions are guaranteed by checkConditions not to
                                     // consume the stream, so they can be evaluated directly in
                                     // pull mode.
                                     if (conditions[i].effectiveBooleanValue(getContext())) {
                                         SequenceIterator seq = actions[i].iterate(getContext());
                                         Item r;
                                         while ((r = seq.next()) != null) {
                                             getResult().append(r);
                                         }
                                         return;
                                     }
                                 }
                             }
                         }
                     };
                 }
             };
        }
    }

    /**
     * conditions[0] is read without a length check, so at least one condition is required. Any
     * consuming condition after the first throws SXST0066. If the first condition consumes, every
     * action is checked, and the first consuming action also throws SXST0066 with its own locator.
     */
    private boolean checkConditions(Expression[] conditions, Expression[] actions) throws XPathException {
        boolean firstConditionConsumes = ExpressionInverter.consumesStream(conditions[0]);
        for (int i = 1; i < conditions.length; i++) {
            if (ExpressionInverter.consumesStream(conditions[i])) {
                XPathException err = new XPathException("In a streamed conditional expression, no condition after the first may consume the streamed input");
                err.setErrorCode("SXST0066");
                err.setLocator(conditions[i]);
                throw err;
            }
        }
        if (firstConditionConsumes) {
            for (Expression action : actions) {
                if (ExpressionInverter.consumesStream(action)) {
                    XPathException err = new XPathException("In a streamed conditional expression, if the initial condition consumes the streamed input then the conditional branches must not do so");
                    err.setErrorCode("SXST0066");
                    err.setLocator(action);
                    throw err;
                }
            }
        }
        return firstConditionConsumes;
    }
}
