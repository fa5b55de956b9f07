/*
 * Streams xsl:iterate in two roles. As a watch, it needs the select to yield a streaming pattern;
 * an IterateWatch then matches items, runs the inverted body, and writes to the receiver of the
 * context on top of the stack, with out as its parent feed. As a feed, it wraps out in an
 * IterateFeed, after rejecting a body that uses last().
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.IterateFeed;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.IterateWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for IterateInstr, to support streaming of an xsl:iterate instruction.
 */

public class IterateAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) {
        // Find the select expression
        Expression select = ((IterateInstr)expression).getSelectExpression();
        Expression action = ((IterateInstr)expression).getActionExpression();
        Configuration config = getConfiguration();

        // A null pattern makes this method return null, leaving the pattern maker's reasons in
        // reasonsForFailure.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, reasonsForFailure);
        try {
            ExpressionInverter inverter = new ExpressionInverter(config);
            // The body is inverted before the pattern is tested, so an XPathException from
            // inversion is recorded even when the pattern is null.
            final Inversion body = inverter.invertExpression(action);
            if (selection == null) {
                return null;
            } else {
                return new WatchMaker() {
                    public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                        // The receiver is read from the top context when the watch is made, so the
                        // stack must hold at least one context then; peek on an empty Stack throws
                        // EmptyStackException.
                        SequenceReceiver result = contextStack.peek().getReceiver();
                        IterateWatch watch = new IterateWatch(expression, result, contextStack);
                        watch.setSelection(selection);
                        watch.setParentExpressionFeed(out);
                        // The pipeline configuration is taken from that same receiver.
                        watch.setPipelineConfiguration(result.getPipelineConfiguration());
                        watch.setWatchManager(watchManager);
                        watch.setBody(body);
                        return watch;
                    }
                };
            }
        } catch (XPathException err) {
            reasonsForFailure.add(err.getMessage());
            return null;
        }
    }

    @Override
    public FeedMaker getFeedMaker(final Expression expression, int arg) throws XPathException {
        ContextSwitchingExpression f = (ContextSwitchingExpression)expression;
        // The value of last() cannot be known while items are still arriving, so a DEPENDS_ON_LAST
        // bit in the body's static dependencies fails at compile time with SXST0067.
        if ((f.getControlledExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Cannot use last() in the body of xsl:iterate when processing streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator((Expression)f);
            throw err;
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                // Nothing is checked again at run time, and each call makes a fresh IterateFeed.
                return new IterateFeed(expression, out, contextStack);
            }
        };
    }

}
