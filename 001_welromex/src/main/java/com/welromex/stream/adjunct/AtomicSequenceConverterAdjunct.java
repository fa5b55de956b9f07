package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.feed.ItemFeedMaker;
import com.welromex.stream.feed.ItemMappingFeed;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Subclass of StreamingAdjunct for the AtomicSequenceConverter expression.
 */

public class AtomicSequenceConverterAdjunct extends StreamingAdjunct {

    /**
     * Create a Feed for use with the expression when used in push processing
     *
     * @param stuff the expression being converted into stream form
     * @return FeedMaker
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) {
        return new ItemFeedMaker() {
            public ItemFeed makeItemFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                // A fresh mapping function is made per feed, holding the converter taken from the
                // expression; each item passing through the feed is mapped by it.
                AtomicSequenceConverter.AtomicSequenceMappingFunction mapper = new AtomicSequenceConverter.AtomicSequenceMappingFunction();
                mapper.setConverter(((AtomicSequenceConverter) stuff).getConverter());
                ItemMappingFeed feed = new ItemMappingFeed(stuff, out, state);
                feed.setItemMappingFunction(mapper);
                return feed;
            }
        };
    }

}
