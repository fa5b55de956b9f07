package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.Inversion;
import com.welromex.stream.Streamability;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ForEachFeed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.ForEachComposingWatch;
import com.welromex.stream.watch.ForEachWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Supplies streaming watches and feeds for for-each constructs and computes their streamability.
 */
public class ForEachAdjunct extends StreamingAdjunct {

    /**
     * Make a watch for a for-each expression over streamed input. If the whole expression can be
     * turned into a streaming pattern, the selected nodes are copied rather than consumed.
     * Example: xsl:for-each select="pattern"
     * @param expression    the expression whose value is being selected
     * @param reasonsForFailure a list where reasons for failure can be written
     * @return a WatchMaker for the expression, or null if none can be made
     */
    @Override
    public WatchMaker getWatchMaker(final Expression expression, List<String> reasonsForFailure) throws XPathException {
        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<String>();
        // A separate failure list is used here so that a failed whole-expression attempt does not
        // add to the caller's reasons.
        final Pattern pattern = StreamingPatternMaker.makeStreamingPattern(expression, config, failures);
        if (failures.isEmpty()) {
            return new WatchMaker() {
                @Override
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    CopyOfWatch watch = new CopyOfWatch(out, contextStack);
                    watch.setSelection(pattern);
                    return watch;
                }
            };
        }

        // Streamability 0 means the expression is motionless: it reads nothing of the stream, so
        // no watch is made.
        if (Streamability.getStreamability(expression, 0, true, new ArrayList<String>()) == 0) {
            return null;
        }

        // From here the expression must be a context-switching expression; the cast fails
        // otherwise.
        Expression select = ((ContextSwitchingExpression) expression).getControllingExpression();
        Expression action = ((ContextSwitchingExpression) expression).getControlledExpression();
        // Property bit 0x10000 marks a select expression that yields nodes; inversion applies only
        // when it does and the body also reads the stream.
        if (((select.getSpecialProperties() & 0x10000) != 0) &&
                ExpressionInverter.consumesStream(action)) {
            // In this case, we use streamed filtering (as in any path expression) to apply the selection, and
            // at each match we invert the body of the for-each.

            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, reasonsForFailure);
            // A body that reads the stream needs a select that matches streamed nodes; without one
            // this is an error, SXST0070, not a quiet fallback.
            if (selection == null) {
                XPathException err = new XPathException("In a streamable for-each, if the body reads the streamed input " +
                                          "then the select expression must select nodes from the streamed input");
                err.setErrorCode("SXST0070");
                err.setLocator(expression);
                throw err;
            }

            // An upward select followed by downward navigation cannot be streamed, and is an
            // error, SXST0071.
            if (ExpressionInverter.isUpwardsExpression(select)) {
                XPathException err = new XPathException("In a streamable for-each, it is not permissible to navigate" +
                        " to an ancestor of the context node and then down to its descendants");
                err.setErrorCode("SXST0071");
                err.setLocator(expression);
                throw err;
            }

            try {
                // Inversion happens once here, when the watch maker is built; every watch it makes
                // shares the same body.
                ExpressionInverter inverter = new ExpressionInverter(config);
                final Inversion body = inverter.invertExpression(action);
                return new WatchMaker() {
                    @Override
                    public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                        // Results go straight to the current receiver of the innermost context,
                        // while out is kept as the parent feed.
                        SequenceReceiver result = contextStack.peek().getReceiver();
                        ForEachWatch watch = new ForEachWatch(expression, result, contextStack);
                        watch.setSelection(selection);
                        watch.setParentExpressionFeed(out);
                        watch.setPipelineConfiguration(result.getPipelineConfiguration());
                        watch.setWatchManager(watchManager);
                        watch.setBody(body);
                       return watch;
                    }

                };
            } catch (XPathException err) {
                // A failed inversion is reported as a reason and gives null, so the caller can
                // fall back instead of failing.
                reasonsForFailure.add(err.getMessage());
                return null;
            }
        } else {
            // Otherwise the selected items are handled by a composing watch that deals with each match in turn.

            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, reasonsForFailure);
            if (selection != null) {
                return new WatchMaker() {
                    @Override
                    public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                        ForEachComposingWatch watch = new ForEachComposingWatch((ContextSwitchingExpression)expression, out, contextStack);
                        watch.setSelection(selection);
                        return watch;
                    }
                };
            } else {
                return null;
            }
        }
    }

    /**
     * Rejects a body that uses last(), SXST0067, because the total count is not known while
     * streaming.
     */
    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        ContextSwitchingExpression f = (ContextSwitchingExpression)expr;
        // the body uses last()
        if ((f.getControlledExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Cannot use last() in the body of xsl:for-each when processing streamed input");
            err.setErrorCode("SXST0067");
            err.setLocator((Expression) f);
            throw err;
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ForEachFeed(expr, out, contextStack);
            }
        };
    }

    /**
     * Determine the streamability of a for-each construct
     *
     * @param expression         the expression to be tested
     * @param context            the syntactic context in which the expression occurs
     * @param allowExtensions    true if streaming extensions are allowed
     * @param reasons            a list to contain diagnostics in the case where an expression is not streamable
     * @return the result of the analysis: 0 for non-streamable, otherwise the motion class
     */
    public static int getStreamability(ContextSwitchingExpression expression, int context, boolean allowExtensions, List<String> reasons) {
        Configuration config = ((Expression) expression).getExecutable().getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        // With extensions on and a non-zero context, an inherited-attribute path cannot be
        // streamed.
        if (allowExtensions && context != 0 && Streamability.isInheritedAttributePath((Expression) expression)) {
            return 0;  // No motion class can handle this
        }

        Expression select = expression.getControllingExpression();
        Expression action = expression.getControlledExpression();

        // look through a type check on the selection
        if (select instanceof ItemChecker) {
            select = ((ItemChecker) select).getBaseExpression();
        }

        // A select of "." does not change focus, so the body's streamability is the answer.
        if (select instanceof ContextItemExpression) {
            return Streamability.getStreamability(action, context, allowExtensions, reasons);
        }

        // pre-test to reduce work if the select expression obviously selects non-nodes.
        if ((select.getSpecialProperties() & 0x10000) == 0) {
            return Streamability.getStreamability(select, 3, allowExtensions, reasons);
        }

        int s = Streamability.getStreamability(select, 3, allowExtensions, reasons);

        switch (s) {
            case 3:
                return s;

            case 0: {
                // STREAMING EXTENSION
                // a non-streamable selection may still be acceptable depending on the action
                if (th.isSubType(select.getItemType(th), NodeKindTest.ATTRIBUTE)) {
                    int a = Streamability.getStreamability(action, context, allowExtensions, reasons);
                    if (a != 3) {
                        return 0;
                    } else {
                        reasons.add("Selection of attribute node allows arbitrary navigation");
                        return 3;
                    }
                } else {
                    // Any other node kind, treated here as an ancestor, is accepted unless the
                    // body is class 0.
                    int a = Streamability.getStreamability(action, context, allowExtensions, reasons);
                    if (a == 0) {
                        return 0;
                    } else {
                        reasons.add("Selection of ancestor node allows arbitrary navigation");
                        return 3;
                    }

                }
            }

            default: {
                int a = Streamability.getStreamability(action, context, allowExtensions, reasons);
                // an attribute selection with a motion class 2 body is treated as non-streamable
                if (allowExtensions && a == 2 &&
                        context != 0 &&
                        th.isSubType(select.getItemType(th), NodeKindTest.ATTRIBUTE)) {
                    a = 0;
                }
                switch (a) {
                    case 0: {
                        // A body without property bit 0x10000 returns no nodes, so the select's
                        // class stands.
                        if ((action.getSpecialProperties() & 0x10000) == 0) {
                            return s;
                        }

                        if (context == 3) {
                            return s;
                        }

                        // A node-returning body in a context other than 3 takes the select's class
                        // for the given context.
                        return Streamability.getStreamability(select, context, allowExtensions, reasons);
                    }

                    case 3:
                        return a;

                    default: {

                        // A select that consumes its input incrementally passes on the body's
                        // class.
                        if (Streamability.isIncrementallyConsuming(select)) {
                            return a;
                        }

                        // With extensions, a select that can become a streaming pattern gives
                        // class 2.
                        if (allowExtensions && null != StreamingPatternMaker.makeStreamingPattern(select, config, reasons)) {
                            return 2;
                        }

                        // if none of the above, then assume non-streamable
                        reasons.add("Non-streamable path expression {" + expression + "}");
                        // The reason is recorded but the value returned is 3, not 0, in this
                        // fallback.
                        return 3;
                    }
                }

            }
        }
    }

}
