package com.welromex.stream;

import java.util.LinkedList;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Conduit passes a sequence of items from a producer thread to a consumer thread. It holds a
 * limited number of items: the producer waits while it is full, the consumer waits while it is
 * empty. The producer ends the sequence with finish(), or with signalProducerError(), whose error
 * the consumer then receives; the consumer may stop reading with close(), after which items
 * written are discarded.
 */
public class Conduit {

    /**
     * Bounds the number of unread items: with 64 held, the producer waits until the consumer takes
     * one or closes the conduit.
     */
    private static final int CAPACITY = 64;

    private final LinkedList<Item> buffer = new LinkedList<Item>();
    private boolean finished = false;
    private boolean closed = false;
    private XPathException producerError = null;

    /**
     * Write an item (called by the producer). Waits while the conduit is full, unless the consumer
     * has closed it.
     *
     * @param item the item
     * @throws XPathException if the producer thread is interrupted while waiting
     */
    public synchronized void write(Item item) throws XPathException {
        // This is a loop because notifyAll wakes the thread on any change of state, so the
        // condition must be checked again. A close() ends the wait, so the producer stops waiting
        // once the consumer has gone.
        while (buffer.size() >= CAPACITY && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new XPathException("Interrupted while writing to a conduit", e);
            }
        }
        // After close() the item is dropped without any error; the producer can call isClosed() to
        // stop early.
        if (closed) {
            return;
        }
        buffer.addLast(item);
        notifyAll();
    }

    /**
     * Read the next item (called by the consumer). Waits until an item is available or the sequence
     * has ended.
     *
     * @return the next item, or null at the end of the sequence
     * @throws XPathException if the producer failed, or the consumer is interrupted while waiting
     */
    public synchronized Item read() throws XPathException {
        // Waits until there is an item, finish() has been called, or an error has been reported.
        while (buffer.isEmpty() && !finished && producerError == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new XPathException("Interrupted while reading from a conduit", e);
            }
        }
        if (!buffer.isEmpty()) {
            Item item = buffer.removeFirst();
            // Wakes a producer that may be waiting for space.
            notifyAll();
            return item;
        }
        // The error surfaces only once the buffered items have been drained, and every later read
        // throws it again. It takes precedence over finish().
        if (producerError != null) {
            throw producerError;
        }
        return null;
    }

    /**
     * Mark the end of the sequence (called by the producer)
     */
    public synchronized void finish() {
        finished = true;
        notifyAll();
    }

    /**
     * Report a failure of the producer; the consumer receives the error after the items already
     * written
     *
     * @param error the error
     */
    public synchronized void signalProducerError(XPathException error) {
        // Only the first error is kept; any later error is ignored.
        if (producerError == null) {
            producerError = error;
        }
        notifyAll();
    }

    /**
     * Stop reading (called by the consumer); the items still held are discarded
     */
    public synchronized void close() {
        closed = true;
        // Clearing the buffer frees space as well, so a waiting writer wakes, sees closed, and
        // returns.
        buffer.clear();
        notifyAll();
    }

    /**
     * Ask whether the consumer has stopped reading
     *
     * @return true if close() has been called
     */
    public synchronized boolean isClosed() {
        return closed;
    }
}
