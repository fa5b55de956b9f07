/*
 * Builds the watch maker for a reference to the group variable of a for-each-group, picking
 * adjacent, starting or ending grouping by the controlling instruction's algorithm. When that
 * instruction's select gives a streaming pattern, the reference becomes a GroupingWatch that
 * matches items itself. Otherwise it becomes a GroupingFeed wrapped in a VoidWatch, which
 * ForEachGroupAdjunct unwraps and feeds from the select's own route. The pattern is made here
 * again from the same select expression that ForEachGroupAdjunct tests for its own choice between
 * these two cases.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.GroupAdjacentFeed;
import com.welromex.stream.feed.GroupEndingFeed;
import com.welromex.stream.feed.GroupStartingFeed;
import com.welromex.stream.feed.GroupingFeed;
import com.welromex.stream.watch.GroupAdjacentWatch;
import com.welromex.stream.watch.GroupEndingWatch;
import com.welromex.stream.watch.GroupStartingWatch;
import com.welromex.stream.watch.GroupingWatch;
import com.welromex.stream.watch.VoidWatch;
import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;

/**
 * An adjunct to handle streaming of references to the group variable of a for-each-group instruction
 */

public class GroupVariableReferenceAdjunct extends StreamingAdjunct {

    /**
     * Makes a grouping watch when the controlling for-each-group select yields a streaming
     * pattern, and otherwise a grouping feed.
     */
    @Override
    public WatchMaker getWatchMaker(Expression expression, List<String> reasonsForFailure) {
        final GroupVariableReference reference = (GroupVariableReference)expression;
        final ForEachGroup controllingExpression = reference.getControllingExpression();
        Expression select = controllingExpression.getSelectExpression();

        // Any reasons from this attempt go into the caller's list. A null pattern is not a failure
        // here, because the feed branch below handles it.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), reasonsForFailure);
        final int algorithm = controllingExpression.getAlgorithm();

        if (selection != null) {
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    GroupingWatch watch;
                    // Group-by has no watch. For it, the AssertionError is thrown when a watch is
                    // made, not when this maker is built.
                    if (algorithm == ForEachGroup.GROUP_ADJACENT) {
                        watch = new GroupAdjacentWatch(reference, out, contextStack);
                    } else if (algorithm == ForEachGroup.GROUP_STARTING) {
                        watch = new GroupStartingWatch(reference, out, contextStack);
                    } else if (algorithm == ForEachGroup.GROUP_ENDING) {
                        watch = new GroupEndingWatch(reference, out, contextStack);
                    } else {
                        throw new AssertionError("Unsupported grouping algorithm for streaming");
                    }
                    // Each watch gets the controlling instruction and the select pattern. The
                    // manager and outer feed are set later by the for-each-group adjunct.
                    watch.setControllingExpression(controllingExpression);
                    watch.setSelection(selection);
                    return watch;
                }
            };
        } else {
            // A population that no pattern selects is computed by its own route, which the
            // for-each-group delivers to this grouping feed; the watch carrying it selects nothing
            return new WatchMaker() {
                public Watch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) {
                    GroupingFeed feed;
                    // Any algorithm other than adjacent or starting gets an ending feed here, with
                    // no assertion.
                    if (algorithm == ForEachGroup.GROUP_ADJACENT) {
                        feed = new GroupAdjacentFeed(reference, out, contextStack);
                    } else if (algorithm == ForEachGroup.GROUP_STARTING) {
                        feed = new GroupStartingFeed(reference, out, contextStack);
                    } else {
                        feed = new GroupEndingFeed(reference, out, contextStack);
                    }
                    feed.setControllingExpression(controllingExpression);
                    // The VoidWatch only carries the feed. ForEachGroupAdjunct casts it back and
                    // calls getResult to reach the GroupingFeed.
                    return new VoidWatch(feed, contextStack);
                }
            };
        }
    }

}
