package com.welromex.stream.feed;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A RetainingFeed is the top level of a feed tree that causes all the supplied items
 * to be buffered for subsequent retrieval by the client
 */

public class RetainingFeed implements Feed {
    /**
     * Items are kept in arrival order. getValue returns this live list rather than a copy.
     */
    private List<Item> buffer = new ArrayList<Item>(4);
    private PipelineConfiguration pipe;

    public RetainingFeed(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void append(Item item) throws XPathException {
        buffer.add(item);
    }

    /**
     * This is the top of the feed tree, so there is no result feed to open or close.
     */
    public void open() throws XPathException {
    }

    public void close() throws XPathException {
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public List<Item> getValue() {
        return buffer;
    }
}
