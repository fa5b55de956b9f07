package com.welromex.stream.adjunct;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.ApplyImportsWatch;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.NextMatchWatch;
import com.welromex.stream.watch.WatchMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct for xsl:apply-imports, and (through its superclass) for xsl:next-match: the watch applies
 * the next template rule of the current mode to the context node.
 */
public class ApplyImportsAdjunct extends StreamingAdjunct {

    @Override
    public WatchMaker getWatchMaker(final Expression stuff, List<String> reasonsForFailure) throws XPathException {
        // stuff must be an ApplyImports, or the cast fails. Both the ordinary and the tunnel
        // parameters get the same check as for xsl:apply-templates.
        ApplyTemplatesAdjunct.checkParams(((ApplyImports) stuff).getActualParams());
        ApplyTemplatesAdjunct.checkParams(((ApplyImports) stuff).getTunnelParams());
        return new WatchMaker() {
            public ApplyTemplatesWatch makeWatch(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                XPathContext context = state.peek();
                // The receiver and the mode are read from the context on top of the stack when the
                // watch is made, not when the adjunct is asked.
                SequenceReceiver result = context.getReceiver();
                // A NextMatch gets a NextMatchWatch; any other ApplyImports gets an
                // ApplyImportsWatch.
                ApplyTemplatesWatch watch = stuff instanceof NextMatch ?
                        new NextMatchWatch(stuff, result, state) : new ApplyImportsWatch(stuff, result, state);
                watch.setParentExpressionFeed(out);
                watch.setPipelineConfiguration(result.getPipelineConfiguration());
                // the mode of the template rule now being applied
                watch.setMode(context.getCurrentMode());
                watch.setWatchManager(watchManager);
                return watch;
            }
        };
    }
}
