package com.welromex.stream;

import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.watch.AccumulatorWatch;
import com.welromex.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorManagerPE;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The accumulator manager of stylesheets under an EnterpriseConfiguration. Besides what the PE
 * manager does, it lets the accumulators follow a streamed document: at the start of a streamed
 * transformation each accumulator gets an {@link AccumulatorWatch} that sees every node as it
 * passes, and calls of accumulator-before/after on a streamed node read the value from that watch.
 */

public class AccumulatorManagerEE extends AccumulatorManagerPE {

    /**
     * Register a watch for every accumulator with the watch manager of a streamed transformation
     * @param watchManager the watch manager that receives the streamed events
     * @return the watch of each accumulator
     * @throws XPathException if a watch cannot be added
     */

    public Map<Accumulator, AccumulatorWatch> registerAccumulatorRules(WatchManager watchManager) throws XPathException {
        // Every accumulator gets its own new watch. getAccumulatorValue looks a watch up by its
        // accumulator in the map held by the streamed document's root.
        Map<Accumulator, AccumulatorWatch> watches = new HashMap<Accumulator, AccumulatorWatch>();
        for (Accumulator accumulator : getAccumulators()) {
            AccumulatorWatch watch = new AccumulatorWatch(accumulator);
            // The manager is set on the watch before the manager is given the watch.
            watch.setWatchManager(watchManager);
            watchManager.addWatch(watch);
            watches.put(accumulator, watch);
        }
        return watches;
    }

    /**
     * For a node of a streamed document the value is the one its accumulator watch holds now:
     * before the descendants, the value on entry to the innermost open node; after them, the
     * running value. Other nodes are handled as by AccumulatorManagerPE.
     */
    @Override
    public Sequence getAccumulatorValue(Accumulator accumulator, NodeInfo node, boolean after, XPathContext context)
            throws XPathException {
        NodeInfo root = node.getRoot();
        // A streamed document is recognised by the type of its root. Its value comes from the live
        // watch, so it reflects the current stream position.
        if (root instanceof FleetingDocumentNode) {
            Map<Accumulator, AccumulatorWatch> watches = ((FleetingDocumentNode) root).getAccumulatorWatchMap();
            // A missing map or a missing entry is reported as an error; there is no fallback to
            // the PE computation.
            AccumulatorWatch watch = (watches == null ? null : watches.get(accumulator));
            if (watch == null) {
                XPathException err = new XPathException("Accumulator " +
                        accumulator.getAccumulatorName().getDisplayName() +
                        " is not available for the streamed document");
                err.setXPathContext(context);
                throw err;
            }
            // "after" selects the post-descent value and otherwise the pre-descent value.
            return after ? watch.getPostDescentValue() : watch.getPreDescentValue();
        }
        return super.getAccumulatorValue(accumulator, node, after, context);
    }
}
