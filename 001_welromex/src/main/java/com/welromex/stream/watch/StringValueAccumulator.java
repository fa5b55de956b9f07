package com.welromex.stream.watch;

import net.sf.saxon.event.Sink;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * A Receiver that accumulates the string value of the node whose events it receives: the text of
 * all its descendant text nodes, in document order. All other events are ignored.
 */
public class StringValueAccumulator extends Sink {

    private FastStringBuffer buffer;

    /**
     * Create a StringValueAccumulator. Its pipeline configuration is set by the WatchManager that
     * sends it events.
     *
     * @param buffer the buffer to which the text is appended
     */
    public StringValueAccumulator(FastStringBuffer buffer) {
        // The configuration starts null; WatchManager sets one on a returned Receiver that has
        // none before sending it events.
        super(null);
        this.buffer = buffer;
    }

    public void characters(CharSequence chars, int locationId, int properties) {
        // Every text event received is appended, including text nested in child elements; other
        // events reach the Sink and are not recorded.
        buffer.append(chars);
    }
}
