/*
 * Streams an xsl:fork instruction by inverting each child action once, then, for every watch made,
 * running all branches side by side over the same input. Each branch writes into its own
 * RetainingFeed. A ForkingWatch holds the branch watches together with their buffers and the outer
 * feed out.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.RetainingFeed;
import com.welromex.stream.watch.ForkingWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.Fork;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for Fork, to support streaming of an xsl:fork instruction.
 */
public class ForkAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) throws XPathException {
        final Fork fork = (Fork)expression;
        Expression[] actions = fork.getChildren();

        Configuration config = getConfiguration();
        ExpressionInverter inverter = new ExpressionInverter(config);
        // The inversions are computed once here and shared by every watch this maker builds. The
        // buffers, watches and stack copies are fresh on each call.
        final Inversion[] invertedActions = new Inversion[actions.length];
        for (int i=0; i<actions.length; i++) {
            invertedActions[i] = inverter.invertExpression(actions[i]);
        }

        return new WatchMaker() {
            public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                RetainingFeed[] buffers = new RetainingFeed[actions.length];
                Watch[] watches = new Watch[actions.length];
                for (int i=0; i<actions.length; i++) {
                    buffers[i] = new RetainingFeed(watchManager.getPipelineConfiguration());
                    // each branch gets its own copy of the context stack
                    Stack<XPathContext> copiedContextStack = new Stack<XPathContext>();
                    for (XPathContext c : contextStack) {
                        copiedContextStack.push(c);
                    }

                    watches[i] = invertedActions[i].getWatch(watchManager, buffers[i], copiedContextStack);
                }
                // Buffers and watches are passed as parallel arrays, matched index by index to the
                // child order.
                return new ForkingWatch(watchManager, watches, buffers, out);
            }
        };

    }
}
