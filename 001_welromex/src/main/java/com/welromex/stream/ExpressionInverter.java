package com.welromex.stream;

import com.welromex.stream.adjunct.StreamingAdjunct;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.VoidWatchMaker;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * The ExpressionInverter turns an expression that reads the streamed input into its inverted
 * (push-mode) form, an {@link Inversion}. An expression whose adjunct can make a Watch for it is
 * inverted to that watch; a plain downward selection, to a watch that delivers copies of the
 * selected nodes. Otherwise exactly one operand (with the same focus) may read the stream:
 * that operand is inverted, and the expression's own Feed is put at the outer end of its route.
 * An expression that does not read the stream (nor refer to the group variable of a streamed
 * for-each-group) is evaluated as a whole when its route is opened.
 */
public class ExpressionInverter {

    private Configuration config;

    public ExpressionInverter(Configuration config) {
        this.config = config;
    }

    /**
     * Invert an expression
     *
     * @param exp the expression
     * @return the inversion
     * @throws XPathException (code SXST0060) if the expression cannot be streamed
     */
    public Inversion invertExpression(final Expression exp) throws XPathException {
        if (!readsStream(exp)) {
            // nothing to stream: the value is computed when the route is opened
            Inversion inv = new Inversion(exp, VoidWatchMaker.getInstance());
            // This action is given no streamingChildSequence, because no operand takes the stream.
            Inversion.PushAction action = new Inversion.PushAction();
            action.feedMaker = new ItemFeedMaker() {
                public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    return new ItemFeed(exp, out, contextStack) {
                        public void open() throws XPathException {
                            super.open();
                            // The whole value is pushed from open(), using the context current at
                            // that time, once each time the route is opened.
                            SequenceIterator iter = exp.iterate(getContext());
                            Item item;
                            while ((item = iter.next()) != null) {
                                getResult().append(item);
                            }
                        }

                        public void append(Item item) {
                            // no streamed input reaches this feed
                        }
                    };
                }
            };
            action.pushMethod = Expression.ITEM_FEED_METHOD;
            action.expression = exp;
            inv.prepend(action);
            return inv;
        }

        // The adjunct's own watch is tried first. Any reasons it gives are kept in the list and
        // included in every error raised below.
        StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(exp, config);
        List<String> reasons = new ArrayList<String>();
        WatchMaker watchMaker = adjunct.getWatchMaker(exp, reasons);
        if (watchMaker != null) {
            return new Inversion(exp, watchMaker);
        }

        // the nodes around a streamed node, and the descendants of its ancestors, have gone by
        if (Streamability.selectsSideways(exp)) {
            reasons.add("It uses a preceding or following axis");
            throw notStreamable(exp, reasons);
        }
        // This is checked before a pattern is tried, so an expression that goes up and then down
        // is rejected even if a pattern could be made for it.
        if (isUpwardsExpression(exp)) {
            reasons.add("It navigates upwards from the context node and then downwards");
            throw notStreamable(exp, reasons);
        }

        // a plain selection of streamed nodes delivers copies of the selected nodes
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(exp, config, new ArrayList<String>());
        // The reasons from pattern making are discarded; a null pattern just moves on to the
        // operand search.
        if (selection != null) {
            return new Inversion(exp, new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    CopyOfWatch watch = new CopyOfWatch(out, contextStack);
                    watch.setSelection(selection);
                    return watch;
                }
            });
        }

        // find the one operand that reads the streamed input
        int arg = -1;
        // arg is the position among all subexpressions, including those with another focus, and it
        // becomes the action's streamingChildSequence.
        Expression streamedOperand = null;
        int i = 0;
        for (Iterator<SubExpressionInfo> iter = exp.iterateSubExpressionInfo(); iter.hasNext(); i++) {
            SubExpressionInfo info = iter.next();
            // An operand evaluated with its own focus is not considered here, even if it reads the
            // stream.
            if (info.hasSameFocus && readsStream(info.expression)) {
                // A second operand that reads the stream fails at once, because only one operand
                // may take the streamed input.
                if (streamedOperand != null) {
                    reasons.add("More than one operand of the " + exp.getExpressionName() +
                            " expression reads the streamed input");
                    throw notStreamable(exp, reasons);
                }
                arg = i;
                streamedOperand = info.expression;
            }
        }
        // Reached when only the expression itself, or an operand with a different focus, reads the
        // stream.
        if (streamedOperand == null) {
            reasons.add("The " + exp.getExpressionName() +
                    " expression reads the streamed input other than through an operand with the same focus");
            throw notStreamable(exp, reasons);
        }

        // No feed maker for this operand position means the expression cannot be streamed.
        FeedMaker feedMaker = adjunct.getFeedMaker(exp, arg);
        if (feedMaker == null) {
            reasons.add("The " + exp.getExpressionName() + " expression cannot take its operand " + arg +
                    " from the streamed input");
            throw notStreamable(exp, reasons);
        }
        // The operand is inverted first, and prepending then puts this expression's action at the
        // outer end of the route. The recursion ends because every call works on a smaller
        // subexpression.
        Inversion inv = invertExpression(streamedOperand);
        Inversion.PushAction action = new Inversion.PushAction();
        action.feedMaker = feedMaker;
        // Event feed makers take the event stream; every other feed maker receives items.
        action.pushMethod = (feedMaker instanceof EventFeedMaker) ?
                Expression.EVENT_FEED_METHOD : Expression.ITEM_FEED_METHOD;
        action.streamingChildSequence = arg;
        action.expression = exp;
        inv.prepend(action);
        return inv;
    }

    /**
     * The reasons follow the headline in order, for example "The X expression is not streamable.
     * It uses a preceding or following axis", with error code SXST0060.
     */
    private static XPathException notStreamable(Expression exp, List<String> reasons) {
        StringBuilder sb = new StringBuilder("The " + exp.getExpressionName() + " expression is not streamable");
        for (String reason : reasons) {
            sb.append(". ").append(reason);
        }
        XPathException err = new XPathException(sb.toString());
        err.setErrorCode("SXST0060");
        err.setLocator(exp);
        return err;
    }

    /**
     * Ask whether an expression takes part in the stream: it reads the streamed input below the
     * context node, or refers to the group variable of a streamed for-each-group (whose groups are
     * delivered as the input streams past)
     */
    private static boolean readsStream(Expression exp) {
        return consumesStream(exp) || ExpressionTool.containsGroupVariableReference(exp);
    }

    /**
     * Ask whether an expression reads the streamed input: that is, whether it navigates downwards
     * from the context node, or needs the content of the context node (for example its string
     * value), or of a node reached from it by a non-downward step, or reads the current group.
     * A path from the group variable of a streamed for-each-group reads the group, not the context
     * node.
     *
     * @param exp the expression, whose context item is the streamed node
     * @return true if evaluating the expression moves through the streamed input
     */
    public static boolean consumesStream(final Expression exp) {
        // Reading the current group always counts as consuming the stream, whatever the path map
        // shows.
        if ((exp.getDependencies() & StaticProperty.DEPENDS_ON_CURRENT_GROUP) != 0) {
            return true;
        }
        // A group variable that has no path of its own gets an empty node set instead of null, so
        // that reading from it is not charged to the context node.
        PathMap.PathMapRoot root = new PathMap(exp) {
            @Override
            public PathMap.PathMapNodeSet getPathForVariable(final Binding binding) {
                PathMap.PathMapNodeSet path = super.getPathForVariable(binding);
                // Bindings are compared by identity; only a GroupVariableReference bound to this
                // same binding counts.
                boolean isGroup = ExpressionTool.contains(exp, false, new ExpressionTool.ExpressionPredicate() {
                    public boolean matches(Expression e) {
                        return e instanceof GroupVariableReference && ((GroupVariableReference) e).getBinding() == binding;
                    }
                });
                return path == null && isGroup ? new PathMap.PathMapNodeSet() : path;
            }
        }.getContextItemRoot();
        // No context-item root means the context node is not used at all.
        return root != null && consumes(root, false);
    }

    /**
     * isLeaf is true once the path has passed an attribute or namespace step. Atomizing such a
     * node reads nothing more, but atomizing an element needs its whole content.
     */
    private static boolean consumes(PathMap.PathMapNode node, boolean isLeaf) {
        if (node.hasUnknownDependencies()) {
            return true;
        }
        if (node.isAtomized() && !isLeaf) {
            return true;
        }
        for (PathMap.PathMapArc arc : node.getArcs()) {
            switch (arc.getAxis()) {
                case AxisInfo.ATTRIBUTE:
                case AxisInfo.NAMESPACE:
                    if (consumes(arc.getTarget(), true)) {
                        return true;
                    }
                    break;
                // Self and upward steps pass isLeaf on unchanged, so what is done at the target
                // decides.
                case AxisInfo.SELF:
                case AxisInfo.PARENT:
                case AxisInfo.ANCESTOR:
                case AxisInfo.ANCESTOR_OR_SELF:
                    if (consumes(arc.getTarget(), isLeaf)) {
                        return true;
                    }
                    break;
                default:
                    // child, descendant, descendant-or-self, and the sideways axes
                    return true;
            }
        }
        // A node that is not atomized and has no downward or sideways step is used without reading
        // its content.
        return false;
    }

    /**
     * Ask whether an expression can return a node of the streamed input (the context node, or a
     * node reached from it)
     *
     * @param exp the expression
     * @return true if a streamed node may be part of the result
     */
    public static boolean returnsStreamedNode(Expression exp) {
        PathMap.PathMapRoot root = contextRoot(exp);
        // True if some node on a path from the context item may be part of the result.
        return root != null && root.hasReachableReturnables();
    }

    /**
     * Ask whether an expression navigates upwards from the context node (to the parent or an
     * ancestor) and then reads downwards from there
     *
     * @param exp the expression
     * @return true if it does
     */
    public static boolean isUpwardsExpression(Expression exp) {
        PathMap.PathMapRoot root = contextRoot(exp);
        return root != null && goesUpThenDown(root);
    }

    private static boolean goesUpThenDown(PathMap.PathMapNode node) {
        for (PathMap.PathMapArc arc : node.getArcs()) {
            byte axis = arc.getAxis();
            if (axis == AxisInfo.PARENT || axis == AxisInfo.ANCESTOR || axis == AxisInfo.ANCESTOR_OR_SELF) {
                // isLeaf is false here, so atomizing an ancestor counts as reading its content.
                if (consumes(arc.getTarget(), false)) {
                    return true;
                }
            } else if (axis == AxisInfo.SELF) {
                if (goesUpThenDown(arc.getTarget())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static PathMap.PathMapRoot contextRoot(Expression exp) {
        // A new PathMap is built on every call; nothing is cached.
        PathMap map = new PathMap(exp);
        return map.getContextItemRoot();
    }
}
