/*
 * Streams a let expression by prepending a push action to an inverted route, in one of two modes.
 * If the bound value consumes the stream, the route is the value's inversion, and the action's
 * feed collects the value's output in a SequenceOutputter, then binds the variable and runs the
 * action when the feed closes. Otherwise the route is the action's inversion, and the feed
 * evaluates the value when it opens. A value that only depends on the focus is refused if it can
 * return nodes from the streamed document.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Adjunct for let-expression
 */
public class LetExpressionAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) throws XPathException {
        final Expression select = ((LetExpression) expression).getSequence();
        final Expression action = ((LetExpression) expression).getAction();

        if (ExpressionInverter.consumesStream(select)) {
            // The variable value is captured from the stream; the action is evaluated when the feed closes
            final ExpressionInverter ei = new ExpressionInverter(getConfiguration());
            final Inversion ie = ei.invertExpression(select);
            final Inversion route = ie.copy();
            Inversion.PushAction letAction = new Inversion.PushAction();
            letAction.feedMaker = new EventFeedMaker() {
                @Override
                public Feed makeEventFeed(WatchManager watchManager, Feed out, final Stack<XPathContext> contextStack) throws XPathException {
                    return new EventFeed(expression, out, contextStack) {
                        private SequenceOutputter writer;
                        @Override
                        public void open() throws XPathException {
                            super.open();
                            writer = new SequenceOutputter(watchManager.getPipelineConfiguration());
                            XPathContext c2 = contextStack.peek().newMinorContext();
                            c2.setReceiver(writer);
                            contextStack.push(c2);
                        }
                        @Override
                        public void close() throws XPathException {
                            // The capturing context is popped before the variable is set and the
                            // action runs, returning the stack to its state before open.
                            contextStack.pop();
                            Sequence value = writer.getSequence();
                            // The value goes into the let variable's slot, so the action processed
                            // next reads it as an ordinary local variable.
                            getContext().setLocalVariable(((LetExpression)expression).getLocalSlotNumber(), value);
                            action.process(getContext());
                            super.close();
                        }
                    };
                }
            };
            letAction.pushMethod = 32;
            letAction.streamingChildSequence = 0;
            // The let feed goes at the front of the route, ahead of the value's own steps.
            route.prepend(letAction);

            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    return route.getWatch(watchManager, out, contextStack);
                }
            };
        } else if (ExpressionTool.dependsOnFocus(select)) {
            // The path map traces which nodes the value can reach from the context item. If any of
            // those nodes can be returned, the variable would hold streamed nodes, so a reason is
            // recorded and null is returned.
            PathMap map = new PathMap(select);
            select.addToPathMap(map, null);
            PathMap.PathMapRoot root = map.getContextItemRoot();
            if (root.hasReachableReturnables()) {
                reasonsForFailure.add("Cannot bind a variable to nodes in the streamed input document");
                return null;
            }
        }

        // The variable is evaluated when the feed opens, and the action is streamed

        ExpressionInverter ei = new ExpressionInverter(getConfiguration());
        // In this mode the value does not consume the stream, so it is the action that is inverted
        // and streamed.
        Inversion ie = ei.invertExpression(action);
        final Inversion route = ie.copy();
        Inversion.PushAction letAction = new Inversion.PushAction();
        letAction.feedMaker = new EventFeedMaker() {
            @Override
            public Feed makeEventFeed(WatchManager watchManager, Feed out, final Stack<XPathContext> contextStack) throws XPathException {
                return new EventFeed(expression, out, contextStack) {
                    @Override
                    public void open() throws XPathException {
                        super.open();
                        // The whole value is evaluated eagerly into a SequenceExtent at open, so
                        // it is bound before the action's part of the route receives any events.
                        Sequence value = SequenceExtent.makeSequenceExtent(select.iterate(getContext()));
                        getContext().setLocalVariable(((LetExpression)expression).getLocalSlotNumber(), value);
                    }
                };
            }
        };
        letAction.pushMethod = 32;
        letAction.streamingChildSequence = 0;
        route.prepend(letAction);

        return new WatchMaker() {
            public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // In both modes the watch is built from the prepared route alone, and the same
                // route is reused for every watch this maker makes.
                return route.getWatch(watchManager, out, contextStack);
            }
        };
    }

}
