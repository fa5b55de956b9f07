package com.welromex.stream.feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A DecomposingFeed is the top of a Feed pipeline: it writes each item it receives to a
 * SequenceReceiver, decomposing nodes into events. The receiver is the output of an enclosing
 * instruction, owned by someone else, so it is neither opened nor closed here.
 */
public class DecomposingFeed implements Feed {

    private SequenceReceiver out;

    public DecomposingFeed(SequenceReceiver out) {
        this.out = out;
    }

    public void open() throws XPathException {
    }

    public void append(Item item) throws XPathException {
        // Nodes are written with all their namespaces.
        out.append(item, 0, NodeInfo.ALL_NAMESPACES);
    }

    public void close() throws XPathException {
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return out.getPipelineConfiguration();
    }
}
