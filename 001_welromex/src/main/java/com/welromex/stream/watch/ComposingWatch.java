package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A ComposingWatch is a Watch that sends its results, as items, to a Feed. The Feed is opened when
 * the watch is opened and closed when the watch is closed.
 */
public abstract class ComposingWatch implements Watch {

    private Feed result;
    private Stack<XPathContext> contextStack;
    private Pattern selection;
    private FleetingNode anchorNode;
    private PipelineConfiguration pipe;

    /**
     * Create a ComposingWatch
     *
     * @param result       the Feed to which results are sent
     * @param contextStack the stack of dynamic contexts
     */
    public ComposingWatch(Feed result, Stack<XPathContext> contextStack) {
        this.result = result;
        this.contextStack = contextStack;
    }

    public Feed getResult() {
        return result;
    }

    public XPathContext getContext() {
        return contextStack.peek();
    }

    public Stack<XPathContext> getContextStack() {
        return contextStack;
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    public void setAnchorNode(FleetingNode anchor) {
        this.anchorNode = anchor;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Get the pipeline configuration: the one set, or else that of the result Feed
     */
    public PipelineConfiguration getPipelineConfiguration() {
        // The result's configuration is cached on first use, so a later change to it is not seen.
        // If neither a configuration nor a result is set, the answer is null.
        if (pipe == null && result != null) {
            pipe = result.getPipelineConfiguration();
        }
        return pipe;
    }

    /**
     * Subclasses overriding open or close must call these, so the result Feed is opened and closed
     * with the watch.
     */
    public void open() throws XPathException {
        result.open();
    }

    public void close() throws XPathException {
        result.close();
    }
}
