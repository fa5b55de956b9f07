package com.welromex.stream.adjunct;

import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * This class is the adjunct to a Block instruction: that is, the Block instruction
 * together with the additional logic needed to execute this instruction in streaming mode.
 */

public class BlockAdjunct extends StreamingAdjunct {

    /**
     * Create a Feed for use with the expression when used in push processing
     *
     * @param stuff the expression being converted into stream form
     * @param arg   the index in the block of a child expression that consumes the streamed
     *              input. For example, if the block has three children, and the first invokes the watch that
     *              captures the streamed document, the value of arg will be 0.
     * @return FeedMaker
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, final int arg) throws XPathException {
        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new EventFeed(stuff, out, state) {

                    /**
                     * Open the feed (build phase)
                     */
                    @Override
                    public void open() throws XPathException {
                        // Children before index arg are evaluated in full before any streamed item
                        // is appended, so output keeps the block's original order.
                        super.open();
                        Expression[] children = ((Block) getExpression()).getChildren();
                        // When arg is 0 no preceding child is evaluated.
                        for (int i = 0; i < arg; i++) {
                            SequenceIterator iter = children[i].iterate(getContext());
                            Item it;
                            while ((it = iter.next()) != null) {
                                getResult().append(it);
                            }
                        }
                    }

                    /**
                     * Append an item to the feed, in the process introducing this item into the
                     * pipeline
                     *
                     * @param item the item to be appended
                     */
                    @Override
                    public void append(Item item) throws XPathException {
                        // Items from the consuming child, at index arg, pass straight through to
                        // the result.
                        getResult().append(item);
                    }

                    /**
                     * Close the feed (build phase)
                     */
                    @Override
                    public void close() throws XPathException {
                        Expression[] children = ((Block) getExpression()).getChildren();
                        // Children after the consuming one are evaluated only at close, after the
                        // streamed input has been fully consumed; super.close() comes last so
                        // their output precedes the end of the feed.
                        for (int i = arg + 1; i < children.length; i++) {
                            SequenceIterator iter = children[i].iterate(getContext());
                            Item it;
                            while ((it = iter.next()) != null) {
                                getResult().append(it);
                            }
                        }
                        super.close();
                    }
                };
            }
        };
    }
}
