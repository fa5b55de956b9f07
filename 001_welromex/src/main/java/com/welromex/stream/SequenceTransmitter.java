package com.welromex.stream;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that passes every item it receives on to a SequenceReceiver,
 * copying all namespaces of nodes.
 */

public class SequenceTransmitter extends SequenceWriter {

    SequenceReceiver sequenceReceiver;

    public SequenceTransmitter(SequenceReceiver out) {
        super(out.getPipelineConfiguration());
        this.sequenceReceiver = out;
    }

    @Override
    public void write(Item item) throws XPathException {
        // NodeInfo.ALL_NAMESPACES copies each node with all its in-scope namespaces, not only
        // those it uses.
        sequenceReceiver.append(item, 0, NodeInfo.ALL_NAMESPACES);

    }
}
