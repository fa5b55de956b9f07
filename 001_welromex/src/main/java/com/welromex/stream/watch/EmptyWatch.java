package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * An EmptyWatch implements empty() over streamed nodes: its result, delivered when it is closed,
 * is true if no node was selected
 */
public class EmptyWatch extends ExistsWatch {

    public EmptyWatch(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        // With whenFound false the delivered value is inverted, so true is delivered only when
        // nothing matched.
        super(result, contextStack, false);
    }
}
