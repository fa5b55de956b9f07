package com.welromex.stream.feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Feed is a push-mode evaluator of an expression: it receives the items of the operand that
 * consumes the streamed input, one at a time, and passes the result of the expression on to
 * the next Feed up the pipeline. A Feed is opened before its first item and closed after its
 * last; between the two it may receive any number of items.
 */
public interface Feed {

    /**
     * Start of the sequence of items
     *
     * @throws XPathException if a component of the stream pipeline fails
     */
    void open() throws XPathException;

    /**
     * Supply one item of the input sequence
     *
     * @param item the item
     * @throws XPathException if a component of the stream pipeline fails
     */
    void append(Item item) throws XPathException;

    /**
     * End of the sequence of items
     *
     * @throws XPathException if a component of the stream pipeline fails
     */
    void close() throws XPathException;

    /**
     * Get the pipeline configuration
     *
     * @return the pipeline configuration
     */
    PipelineConfiguration getPipelineConfiguration();
}
