package com.welromex.stream;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;
import com.welromex.stream.watch.ForEachWatch;
import com.welromex.stream.watch.WatchManager;

import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * An instruction representing xsl:stream: the body is evaluated against a streamed document
 */

public class StreamInstr extends Instruction {

    // doc(H) is represented as a call to the doc() function
    private Doc documentExp;

    // B is the body, ie the action to be executed for each document
    private Expression body;

    /**
     * Inverted form of the body, built in optimize; it stays null until then, and execution
     * refuses to run without it.
     */
    private Inversion action;

    /**
     * Create the instruction.
     *
     * @param hrefExp The expression H, which returns the URI of the document on which the Body operates
     * @param body    The expression B, which is evaluated with the document as the context item
     */

    public StreamInstr(Expression hrefExp, Expression body) {
        // The href is wrapped in a doc() call, so documentExp can always be cast back to Doc after
        // visiting.
        documentExp = (Doc) SystemFunctionCall.makeSystemFunction("doc", new Expression[]{hrefExp});
        this.body = body;
    }


    /**
     * Allow the expression to simplify itself. For example, f(1+3) might be simplified to f(4).
     * <p>For XPath expressions, this is called after all references to variables have been
     * resolved.</p>
     *
     * @param visitor the expression visitor
     */
    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        documentExp = (Doc) visitor.simplify(documentExp);
        body = visitor.simplify(body);
        return this;
    }

    /**
     * Type-check the expression. This checks that the expression has a valid type (determinable
     * statically) for the subject on which it is applied. If an error is detected, the method must
     * throw an XPathException describing the error.
     * <p>The type checking method allows both compile-time type checking (throwing an exception if
     * the operand does not have a suitable type) and run-time type checking (inserting code to perform
     * the necessary type checking into an expression tree).</p>
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of the context item for the href expression
     * @return this instruction, after type-checking its operands
     */

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType)
            throws XPathException {
        // The body runs with the streamed document node as context item; the href keeps the
        // caller's context item type.
        ExpressionVisitor.ContextItemType newType = new ExpressionVisitor.ContextItemType(NodeKindTest.DOCUMENT, false);
        documentExp = (Doc)visitor.typeCheck(documentExp, contextItemType);
        body = visitor.typeCheck(body, newType);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        ExpressionVisitor.ContextItemType newType = new ExpressionVisitor.ContextItemType(NodeKindTest.DOCUMENT, false);
        documentExp = (Doc)visitor.optimize(documentExp, contextItemType);
        // Streaming optimization applies only to the body; the previous setting is restored
        // afterwards for the rest of the tree.
        boolean previouslyStreaming = visitor.isOptimizeForStreaming();
        visitor.setOptimizeForStreaming(true);
        body = visitor.optimize(body, newType);
        Configuration config = visitor.getConfiguration();
        // Inversion runs on the optimized body, so it must follow the body's optimization.
        action = new ExpressionInverter(config).invertExpression(body);
        visitor.setOptimizeForStreaming(previouslyStreaming);
        return this;
    }

    public Iterator<Expression> iterateSubExpressions() {
        return new PairIterator<Expression>(documentExp, body);
    }

    /**
     * Get info about the sub-expressions
     */

    public Iterator<SubExpressionInfo> iterateSubExpressionInfo() {
        SubExpressionInfo documentInfo = new SubExpressionInfo(documentExp, true, false, 1);
        SubExpressionInfo bodyInfo = new SubExpressionInfo(body, false, false, 2);
        return new PairIterator<SubExpressionInfo>(documentInfo, bodyInfo);
    }

    public int computeDependencies() {
        int dependencies = 0;
        dependencies |= documentExp.getDependencies();
        // The body's focus comes from the streamed document, not the caller, so only the href
        // passes on focus dependence.
        dependencies |= body.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS;
        return dependencies;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("stream");
        out.startSubsidiaryElement("href");
        documentExp.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("body");
        body.explain(out);
        out.endSubsidiaryElement();
        if (action != null) {
            action.explain(out);
        }
        out.endElement();
    }


    public Expression copy() {
        // The copy has its own href and body subtrees and keeps the inverted action of this instruction.
        StreamInstr s = new StreamInstr(documentExp.getArguments()[0].copy(), body.copy());
        s.action = action;
        return s;
    }


    protected void promoteInst(PromotionOffer offer) throws XPathException {
        // offer action 15 is ignored; only action 12 is supported
        if (offer.action == 15) {
            return;
        }
        if (offer.action != 12) {
            throw new UnsupportedOperationException("Not implemented");
        }
        documentExp = (Doc)doPromotion(documentExp, offer);
        body = doPromotion(body, offer);
    }


    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // action is only built by optimize, so without optimization nothing can be executed.
        if (action == null) {
            throw new XPathException("Cannot execute xsl:stream when optimization has been disabled", this);
        }

        XPathContextMajor childContext = context.newContext();

        // Note: construct the watch manager with the context of xsl:stream, NOT the context in which the body
        // is to be executed.

        childContext.setCurrentTemplateRule(null);

        // Create a WatchManager
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The WatchManager's own output is discarded; results go to out through the ForEachWatch.
        WatchManager wm = new WatchManager(new Sink(pipe));
        wm.setXPathContext(context);
        // The accumulators follow the streamed document, as in a streamed transformation
        Executable exec = context.getController().getExecutable();
        if (exec instanceof PreparedStylesheet && ((PreparedStylesheet) exec).getAccumulatorManager() != null) {
            wm.setAccumulatorWatchMap(((AccumulatorManagerEE) ((PreparedStylesheet) exec).getAccumulatorManager())
                    .registerAccumulatorRules(wm));
        }
        // Parse events go through the StartTagBuffer first and then reach the WatchManager.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);
        SequenceReceiver out = context.getReceiver();

        // Create a context stack for use by the for-each watches
        Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(childContext);

        // Create a Watch for watching the document node
        ForEachWatch watch = new ForEachWatch(new ContextItemExpression(), out, contextStack);
        watch.setBody(action);
        watch.setWatchManager(wm);
        // Selecting only the document node runs the inverted body once per document.
        watch.setSelection(new ItemTypePattern(NodeKindTest.DOCUMENT));
        watch.setPipelineConfiguration(pipe);
        wm.addWatch(watch);
        watch.setAnchorNode(wm.getDocumentNode());

        stb.setUnderlyingReceiver(wm);

        // All evaluation happens while the document is pushed here; returning null means there is
        // no tail call.
        documentExp.sendDocument(context, stb);

        return null;
    }

    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }
}
