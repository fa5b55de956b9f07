/*
 * Builds the watch maker that streams an xsl:for-each-group instruction. It first rejects
 * group-by, a body that consumes the stream, a select that navigates upward, and a conditional
 * body. The body is inverted, and its watch ends in the group-variable machinery. Items reach that
 * machinery in one of two ways: by pattern matching on the streamed input when the select yields a
 * streaming pattern, or otherwise from a separately inverted select route. When a watch is made,
 * the maker connects the body's watch or grouping feed to the outer feed out.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.GroupingFeed;
import com.welromex.stream.watch.GroupedItemStoppingFeed;
import com.welromex.stream.watch.GroupingWatch;
import com.welromex.stream.watch.VoidWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for streaming ForEachGroup instructions
 */

public class ForEachGroupAdjunct extends StreamingAdjunct {

    /**
     * Group-by and a consuming body are thrown to the caller, whereas failures inside the try
     * block, including a conditional body, are added to reasonsForFailure and give a null result.
     */
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) throws XPathException {
        Configuration config = getConfiguration();
        final Expression select = ((ForEachGroup)expression).getSelectExpression();

        Expression action = ((ForEachGroup)expression).getActionExpression();

        // This is thrown, not recorded in reasonsForFailure, so the exception propagates out of
        // this method with code SXST0070.
        if (((ForEachGroup)expression).getAlgorithm() == ForEachGroup.GROUP_BY) {
            XPathException err = new XPathException("In a streamable for-each-group, cannot handle group-by");
            err.setErrorCode("SXST0070");
            err.setLocator(expression);
            throw err;
        }

        // The body may read the streamed input only through the group variable. Any other
        // consumption ends compilation of this instruction with SXST0071.
        if (ExpressionInverter.consumesStream(action)) {
            XPathException err = new XPathException("In a streamable for-each-group, the body must not consume the stream except by use of the bind-group variable");
            err.setErrorCode("SXST0071");
            err.setLocator(expression);
            throw err;
        }

        // A null pattern means the select does not pick nodes from the streamed input: its items
        // are then computed by the select's own route and grouped by a feed.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, reasonsForFailure);

        // This check runs after the pattern attempt, so reasonsForFailure may already hold entries
        // from makeStreamingPattern when it throws.
        if (ExpressionInverter.isUpwardsExpression(select)) {
            XPathException err = new XPathException("In a streamable for-each-group, it is not permissible to navigate to an ancestor of the context node and then down to its descendants");
            err.setErrorCode("SXST0071");
            err.setLocator(expression);
            throw err;
        }

        try {
            ExpressionInverter inverter = new ExpressionInverter(config);
            // This is thrown inside the try, so the catch below turns it into a recorded reason
            // and a null result rather than a propagated error.
            if (action instanceof Choose) {
                throw new XPathException("Saxon cannot stream an xsl:for-each-group expression whose body is a conditional");
            }
            // The select is inverted only when no pattern was made. With a pattern, the items are
            // found by matching, so population stays null.
            final Inversion population = selection == null ? inverter.invertExpression(select) : null;
            final Inversion body = inverter.invertExpression(action);
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                    // Each call makes its own feed around out, and the body's watch is built to
                    // write into it.
                    GroupedItemStoppingFeed fegFeed = new GroupedItemStoppingFeed(expression, out, contextStack);
                    Watch groups = body.getWatch(watchManager, fegFeed, contextStack);
                    if (population != null) {
                        // The body's route ends in the grouping feed of the group variable, which
                        // takes the items of the population's route.
                        GroupingFeed feed = (GroupingFeed) ((VoidWatch) groups).getResult();
                        feed.setOuterFeed(out);
                        return population.getWatch(watchManager, feed, contextStack);
                    }
                    // With a pattern, the body's watch must be a GroupingWatch, otherwise the cast
                    // throws ClassCastException. It receives the pattern, the manager and the
                    // outer feed so that it can select the items itself.
                    GroupingWatch watch = (GroupingWatch) groups;
                    watch.setSelection(selection);
                    watch.setWatchManager(watchManager);
                    watch.setOuterFeed(out);
                    return watch;
                }
            };
        } catch (XPathException err) {
            // Only the message is kept. The null result tells the caller that this instruction has
            // no watch maker.
            reasonsForFailure.add(err.getMessage());
            return null;
        }

    }


}
