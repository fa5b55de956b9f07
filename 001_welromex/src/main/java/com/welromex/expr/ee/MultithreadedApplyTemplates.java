package com.welromex.expr.ee;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * An xsl:apply-templates instruction with a number of threads (saxon:threads): templates are
 * applied to the selected items in parallel, each in its own copy of the dynamic context and into
 * its own buffer; the buffers are then written to the output in the order of the items, so the
 * result is the same as that of the sequential instruction.
 */
public class MultithreadedApplyTemplates extends ApplyTemplates {

    /**
     * Create a multithreaded apply-templates
     * @param select the select expression
     * @param useCurrentMode true if mode="#current" was specified
     * @param useTailRecursion true if the instruction is the last in its template (ignored: each
     *                         item is processed in full in its own thread)
     * @param implicitSelect true if the select expression is implicit
     * @param mode the mode
     * @param threads the expression giving the number of threads
     */

    public MultithreadedApplyTemplates(Expression select, boolean useCurrentMode, boolean useTailRecursion,
                                       boolean implicitSelect, Mode mode, Expression threads) {
        // Tail recursion is always off: each item's templates run to completion in their own
        // thread.
        super(select, useCurrentMode, false, implicitSelect, mode, threads);
    }

    /**
     * The instruction is made by the optimizer once its operands are optimized; optimizing it
     * again (which would make it multithreaded again) is not needed.
     */

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) {
        return this;
    }

    public Expression copy() {
        MultithreadedApplyTemplates a2 = new MultithreadedApplyTemplates(select.copy(), useCurrentMode, false,
                implicitSelect, mode, threads == null ? null : threads.copy());
        a2.setActualParameters(WithParam.copy(actualParams), WithParam.copy(tunnelParams));
        return a2;
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The mode, parameters and selection are resolved once in the calling thread, and every
        // task shares them.
        final Mode thisMode = useCurrentMode ? context.getCurrentMode() : mode;
        final ParameterSet params = assembleParams(context, actualParams);
        final ParameterSet tunnels = assembleTunnelParams(context, tunnelParams);
        // The selection is read in full first, so each task knows its item's position and the
        // total count.
        GroundedValue items = SequenceExtent.makeSequenceExtent(select.iterate(context));
        List<List<Item>> results = MultithreadedForEach.runInParallel(
                MultithreadedForEach.numberOfThreads(threads, context), items, context,
                new MultithreadedForEach.ItemTask() {
                    public void process(XPathContextMajor c2, Item item, int position, int last) throws XPathException {
                        // Each task gets a focus of one item with its own position and last, so
                        // position() and last() give the same results as in sequential processing.
                        c2.setCurrentIterator(new MultithreadedForEach.FocusIterator(item, position, last));
                        c2.setCurrentMode(thisMode);
                        c2.setOrigin(MultithreadedApplyTemplates.this);
                        TailCall tc = thisMode.applyTemplates(params, tunnels, c2, getLocationId());
                        // All tail calls are drained inside the task, so the whole output of the
                        // item lands in that task's buffer.
                        while (tc != null) {
                            tc = tc.processLeavingTail();
                        }
                    }
                });
        // Buffers are written in item order, whichever thread finished first.
        MultithreadedForEach.writeResults(results, context.getReceiver(), getLocationId());
        // No tail call is left for the caller.
        return null;
    }

    public void process(XPathContext context) throws XPathException {
        processLeavingTail(context);
    }
}
