/*
 * Runs xsl:apply-templates over a streamed document instead of a built tree. Rather than
 * evaluating the select expression, apply builds an ApplyTemplatesWatch that matches the selection
 * pattern while the document's events are pushed past it. A WatchManager, whose own output ends in
 * a Sink, sits behind a StartTagBuffer, and the watch is given the caller's receiver, mode and
 * parameters. The document expression then sends its document(s) into the buffer, so all results
 * arrive as a side effect and apply returns null.
 */
package com.welromex.stream;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Extension of Saxon class ApplyTemplates that executes watches in streamed mode
 */
public class StreamingApplyTemplates extends ApplyTemplates {

    private Expression documentExp;
    private Pattern selectPattern;

    /**
     * Takes select, mode, location, container and both parameter lists from the ApplyTemplates it
     * replaces; document must be a Doc or a DocumentFn, because apply casts it to one of the two.
     */
    public StreamingApplyTemplates(ApplyTemplates apply, Expression document, Pattern selection) throws XPathException {
        documentExp = document;
        selectPattern = selection;
        init(apply.getSelectExpression(), apply.usesCurrentMode(), false, apply.getMode());
        setLocationId(apply.getLocationId());
        setContainer(apply.getContainer());
        setActualParameters(apply.getActualParams(), apply.getTunnelParams());
    }

    /**
     * The select expression is left alone for one kind of offer, but both parameter lists are
     * always offered the promotion.
     */
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        if (offer.action != 15) {
            select = doPromotion(select, offer);
        }
        WithParam.promoteParams(this, actualParams, offer);
        WithParam.promoteParams(this, tunnelParams, offer);
    }

    /**
     * Execute the xsl:apply-templates instruction
     *
     * @param context the dynamic context of the transformation
     * @return null
     */
    protected TailCall apply(XPathContext context, boolean ignored) throws XPathException {

        // The new major context carries the mode and is the bottom of the context stack the watch
        // evaluates against.
        XPathContextMajor c2 = context.newContext();
        c2.setCurrentMode(mode);

        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        WatchManager wm = new WatchManager(new Sink(pipe));
        wm.setXPathContext(context);
        // The buffer feeds the manager and the manager keeps a reference back to the buffer, so
        // each needs the other before events flow.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        final SequenceReceiver out = context.getReceiver();
        final Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(c2);

        ApplyTemplatesWatch watch = new ApplyTemplatesWatch(this, out, contextStack);

        watch.setMode(mode);
        watch.setWatchManager(wm);
        watch.setSelection(selectPattern);
        watch.computeActualParams(actualParams);
        watch.computeTunnelParams(tunnelParams);
        watch.setPipelineConfiguration(pipe);

        // The watch must be registered and anchored before the first event is sent, or the
        // document's nodes pass unmatched.
        wm.addWatch(watch);
        // the WatchManager's document node serves as the anchor
        watch.setAnchorNode(wm.getDocumentNode());

        stb.setUnderlyingReceiver(wm);
        // Any document expression that is not a Doc is cast to DocumentFn, so another type fails
        // here with a ClassCastException.
        if (documentExp instanceof Doc) {
            ((Doc)documentExp).sendDocument(context, stb);
        } else {
            ((DocumentFn)documentExp).sendDocuments(context, stb);
        }
        return null;
    }


    // use the interpreted (non-streaming) expression compiler
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }

    protected void explainStreaming(ExpressionPresenter out) {
        out.emitAttribute("streaming", "true");
    }

}
