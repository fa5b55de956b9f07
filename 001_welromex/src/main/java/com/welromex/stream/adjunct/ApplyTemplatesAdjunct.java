/*
 * Converts an apply-templates instruction into streaming form. getWatchMaker first runs
 * checkParams on both parameter lists, then builds a streaming pattern from the select expression.
 * If the pattern is not a motionless downward selection, it throws SXST0064. Otherwise it returns
 * a WatchMaker whose watches send matched nodes to template application, with the mode resolved
 * when each watch is made. getFeedMaker wraps the instruction in an ApplyTemplatesFeed for
 * consuming mode.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.ExpressionInverter;
import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.ApplyTemplatesFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.EventPushingWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * This class is the adjunct to an ApplyTemplates instruction. In the event-driven model it creates
 * an ApplyTemplatesWatch that applies templates to the nodes matched by the select expression;
 * in the pull-driven model it constructs an ApplyTemplatesFeed.
 */

public class ApplyTemplatesAdjunct extends StreamingAdjunct {

    /**
     * Create a WatchMaker for the expression (if it is streamable, "as a matter of choice"
     *
     * @param stuff the expression being converted into stream form
     * @return WatchMaker if stuff is a streamable expression; null if not
     */
    @Override
    public WatchMaker getWatchMaker(Expression stuff, List<String> reasonsForFailure) throws XPathException {
        // Mode may be null here. The fallback to a concrete mode happens later, in makeWatch,
        // against the runtime context.
        final Mode mode = ((ApplyTemplates) stuff).getMode();
        final Expression select = ((ApplyTemplates) stuff).getSelectExpression();
        WithParam[] actualParams = ((ApplyTemplates)stuff).getActualParams();
        WithParam[] tunnelParams = ((ApplyTemplates)stuff).getTunnelParams();

        // Parameters are checked before the pattern is built. An illegal parameter therefore
        // raises its error even when the select expression would not have been streamable and null
        // would otherwise have been returned.
        checkParams(actualParams);
        checkParams(tunnelParams);

        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        if (selection != null) {
            // The error fires only when the pattern fails the strict motionless test and also
            // either fails the extended test or the allow-streamability-extensions property is
            // false. For example, a pattern that is motionless only under the extended test is
            // accepted only when that property is true.
            if (!selection.isMotionless(false) &&
                    (!selection.isMotionless(true) || !(Boolean) getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/allow-streamability-extensions"))) {
                XPathException err = new XPathException("The select expression cannot be used for a streamable template because it is not a pure downwards selection", stuff);
                err.setErrorCode("SXST0064");
                throw err;
            }
            return new WatchMaker() {
                public EventPushingWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                    // The context is taken from the top of the stack when the watch is created.
                    // Its receiver becomes the destination for template output.
                    XPathContext context = state.peek();
                    SequenceReceiver result = context.getReceiver();
                    Mode actualMode = mode;
                    // Mode resolution order is the instruction's own mode, then the context's
                    // current mode, then the rule manager's unnamed mode.
                    if (actualMode == null) {
                        actualMode = context.getCurrentMode();
                    }
                    if (actualMode == null) {
                        actualMode = context.getController().getRuleManager().getUnnamedMode();
                    }
                    ApplyTemplatesWatch watch = new ApplyTemplatesWatch(stuff, result, state);
                    // out is recorded only as the parent feed. Template results go to the receiver
                    // captured from the context.
                    watch.setParentExpressionFeed(out);
                    watch.setPipelineConfiguration(result.getPipelineConfiguration());
                    watch.setMode(actualMode);
                    watch.setSelection(selection);
                    watch.setWatchManager(watchManager);
                    return watch;
                }
            };
        } else {
            // Null tells the caller that no watch form exists. Any reason has already been added
            // to reasonsForFailure by makeStreamingPattern.
            return null;
        }

    }

    /**
     * Create a FeedMaker for the expression (for use in consuming mode)
     *
     * @param stuff the expression being adjuncted
     * @return a FeedMaker for the expression, in consuming mode
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) throws XPathException {
        // arg is ignored, so every call yields the same kind of ApplyTemplatesFeed.
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new ApplyTemplatesFeed((ApplyTemplates) stuff, out, state);
            }
        };
    }

    /**
     * A null array is accepted and checks nothing. Each parameter is tested for consuming the
     * stream (SXST0068) before being tested for returning a streamed node (SXST0069). The first
     * failing parameter throws, with the locator set to its select expression.
     */
    protected static void checkParams(WithParam[] params) throws XPathException {
        if (params != null) {
            for (WithParam param : params) {
                Expression select = param.getSelectExpression();
                if (ExpressionInverter.consumesStream(select)) {
                    XPathException err = new XPathException("In streaming mode, the initializing expression of a template parameter is not allowed to navigate into the subtree rooted at the context node");
                    err.setErrorCode("SXST0068");
                    err.setLocator(select);
                    throw err;

                }
                if (ExpressionInverter.returnsStreamedNode(select)) {
                    XPathException err = new XPathException("In streaming mode, a parameter passed to a template must not be bound to a node in the streamed input document");
                    err.setErrorCode("SXST0069");
                    err.setLocator(select);
                    throw err;
                }
            }
        }
    }

}
