package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.SimpleNodeConstructorFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SimpleNodeConstructor;
import net.sf.saxon.trans.XPathException;

/**
 * Supplies the streaming feed for an instruction that makes a text, comment or processing
 * instruction node (xsl:value-of, xsl:comment, xsl:processing-instruction) from streamed content.
 */
public class SimpleNodeConstructorAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expr, int arg) throws XPathException {
        // The feed takes the content of the node; a streamed name (operand 0 of
        // xsl:processing-instruction) is buffered.
        Iterator<SubExpressionInfo> operands = expr.iterateSubExpressionInfo();
        for (int i = 0; i < arg; i++) {
            operands.next();
        }
        // Compared by identity, so only the very content expression of the instruction is streamed
        // item by item.
        if (operands.next().expression != ((SimpleNodeConstructor) expr).getContentExpression()) {
            return super.getFeedMaker(expr, arg);
        }
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new SimpleNodeConstructorFeed(expr, out, contextStack);
            }
        };
    }
}
