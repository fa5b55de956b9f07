package com.welromex.validate;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TeeOutputter;

/**
 * Adaptor class that passes events to the next receiver and, while activated, also to a
 * tree builder, so that an XDM tree can be built as a side-effect of validation. While
 * not activated, the second destination is a sink that discards the events.
 */

public class AssertionTreeBuilder extends TeeOutputter {

    private Sink sink;
    private boolean retainComments;

    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        // Until activate is called, the second copy of the events goes to a sink that discards
        // them.
        super(next, new Sink(next.getPipelineConfiguration()));
        // Kept so that deactivate can restore the discarding destination.
        sink = (Sink) getSecondDestination();
        this.retainComments = retainComments;
    }

    public void activate(Builder builder) {
        // Unless comments are retained, the built tree has no comment nodes.
        setSecondDestination(retainComments ? builder : new CommentStripper(builder));
    }

    public void deactivate() {
        setSecondDestination(sink);
    }

}
