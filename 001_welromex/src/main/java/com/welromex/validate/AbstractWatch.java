package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;
import com.welromex.stream.watch.Watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Superclass of watches (the selector and field watches of identity constraints, and the watches
 * of streaming). It holds the selection pattern, the anchor node, the pipeline configuration and
 * the namespace resolver used for the values found; opening and closing do nothing, and selected
 * leaf nodes are ignored, unless a subclass says otherwise.
 */

public abstract class AbstractWatch implements Watch {

    /**
     * All four fields start null and change only through their setters, so each getter returns
     * null until its setter has run.
     */
    private Pattern selection;
    private FleetingNode anchorNode;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    public void setAnchorNode(FleetingNode anchor) {
        anchorNode = anchor;
    }

    /**
     * Get the anchor node, against which an anchor in the selection pattern is matched
     * @return the anchor node, or null if none has been set
     */

    public FleetingNode getAnchorNode() {
        return anchorNode;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the namespace resolver for the lexical values found by this watch (for example
     * QName-valued fields of an identity constraint)
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * This does nothing by default, so a watch that needs no setup or teardown can rely on open()
     * and close() being empty.
     */
    public void open() throws XPathException {
    }

    /**
     * Leaf nodes matched by the selection are dropped here. Only a subclass that overrides this
     * method sees their content.
     */
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
    }

    public void close() throws XPathException {
    }
}
