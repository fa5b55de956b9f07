package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A Watch represents a streamable selection: it registers interest in the nodes of the streamed
 * input that match its selection pattern (relative to its anchor node), and the WatchManager
 * notifies it of each such node as the parse events arrive.
 *
 * <p>The WatchManager calls open() when the watch is added, then for each selected node either
 * startSelectedParentNode()/endSelectedParentNode() (element and document nodes) or
 * notifySelectedLeafNode() (attribute, text, comment and processing instruction nodes), and
 * close() when the anchor node ends.</p>
 */
public interface Watch {

    /**
     * Set the pattern that nodes must match to be notified to this watch
     *
     * @param selection the selection pattern
     */
    void setSelection(Pattern selection);

    /**
     * Get the selection pattern of this watch
     *
     * @return the selection pattern
     */
    Pattern getSelection();

    /**
     * Set the anchor node: the node against which an AnchorPattern within the selection is matched
     *
     * @param anchor the anchor node
     */
    void setAnchorNode(FleetingNode anchor);

    /**
     * WatchManager calls this when a watch is added, and only if getPipelineConfiguration returns
     * null.
     */
    void setPipelineConfiguration(PipelineConfiguration pipe);

    /**
     * If this returns null, the WatchManager's configuration is set in its place.
     */
    PipelineConfiguration getPipelineConfiguration();

    /**
     * Called when the watch starts being active
     */
    void open() throws XPathException;

    /**
     * Notification of the start of an element or document node that matches the selection
     *
     * @param node       the selected node
     * @param locationId location of the start tag
     * @return a Receiver to which all events for the selected node (from its start event to its end
     *         event inclusive) are to be sent, or null if the watch does not want them
     */
    Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException;

    /**
     * Notification of a leaf node (attribute, text, comment, processing instruction) that matches
     * the selection
     */
    void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException;

    /**
     * Notification of the end of the node most recently notified by startSelectedParentNode
     */
    void endSelectedParentNode(int locationId) throws XPathException;

    /**
     * Called when the watch stops being active, that is at the end of its anchor node
     */
    void close() throws XPathException;
}
