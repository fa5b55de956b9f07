package com.welromex.stream;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;
import com.welromex.stream.feed.DecomposingFeed;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.watch.CopyOfWatch;
import com.welromex.stream.watch.WatchManager;

import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
* Expression that copies the nodes selected from a streamed document, executing watches in streamed mode
*/
public class StreamingCopy extends Expression {

    private Expression documentExp;
    private Pattern selectPattern;
    /**
     * Evaluated against each selected node. It must be non-null, because copy, promote and
     * computeDependencies call it directly; a constant true filter means no filtering in
     * process().
     */
    private Expression filter;  // the expression following the pattern, which can be applied before copying


    /**
     * The pattern is not adopted as a child; only documentExp and filter are.
     */
    public StreamingCopy(Expression document, Pattern selection, Expression filter) {
        documentExp = document;
        selectPattern = selection;
        this.filter = filter;
        adoptChildExpression(documentExp);
        adoptChildExpression(filter);
    }

    /**
     * Determine the cardinality of the copy
     */
    protected int computeCardinality() {
        // guess that number of matches is 0..*
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Optimize this expression
     *
     * @throws net.sf.saxon.trans.XPathException
     */
    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType)
    throws XPathException {
        // The document is optimized first, because the pattern's context type comes from its item
        // type. The filter's context is the pattern's item type because it runs on each selected
        // node. The PatternSponsor result is discarded, so the pattern object itself is kept.
        documentExp = visitor.optimize(documentExp, contextItemType);
        // don't actually want to optimize the selectPattern, but we need to type check it so there
        // are no dangling references to old expression objects.
        visitor.optimize(new PatternSponsor(selectPattern),
                new ExpressionVisitor.ContextItemType(documentExp.getItemType(visitor.getConfiguration().getTypeHierarchy()), false));
        filter = visitor.optimize(filter, new ExpressionVisitor.ContextItemType(selectPattern.getItemType(), false));
        return this;
    }

    /**
     * Type-check the expression
     *
     * @throws XPathException
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType)
            throws XPathException {
        // Same order and context types as optimize, for the same reasons.
        documentExp = visitor.typeCheck(documentExp, contextItemType);
        visitor.typeCheck(new PatternSponsor(selectPattern),
                new ExpressionVisitor.ContextItemType(documentExp.getItemType(visitor.getConfiguration().getTypeHierarchy()), false));
        filter = visitor.typeCheck(filter, new ExpressionVisitor.ContextItemType(selectPattern.getItemType(), false));
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // The pattern is shared between the original and the copy, not copied.
        Expression sc2 = new StreamingCopy(documentExp.copy(), selectPattern, filter.copy());
        ExpressionTool.copyLocationInfo(this, sc2);
        return sc2;
    }


    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // Only actions 12 and 14 are passed down to documentExp and filter; other offers leave
            // the children unchanged. The pattern is never promoted.
            if (offer.action == 12 ||
                    offer.action == 14) {
                documentExp = documentExp.promote(offer, this);
                filter = filter.promote(offer, this);
            }
            return this;
        }
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        out.startElement("document");
        documentExp.explain(out);
        out.endElement();
        out.startElement("selection");
        out.emitAttribute("select", selectPattern.toString());
        out.endElement();
        if (filter != null) {
            out.startElement("filter");
            filter.explain(out);
            out.endElement();
        }
        out.endElement();
    }

    public ItemType getItemType(TypeHierarchy th) {
        // The item type comes from the pattern alone; the filter does not narrow it.
        return selectPattern.getItemType();
    }

    /**
     * Compute dependencies on the focus, current group, etc
     */
    public int computeDependencies() {
        int d = 0;
        d |= documentExp.getDependencies();
        // the filter's focus dependencies are satisfied by the selected nodes
        d |= (filter.getDependencies() & ~0x1e);
        return d;
    }

    /**
     * Compute the special properties of this expression.
     */
    public int computeSpecialProperties() {
        int prop = 655360;
        // The extra property is set only when the document expression yields at most one item.
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            prop |= 0x800000;
        }
        return prop;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        // The pattern is not listed, so generic tree walks never reach it; this is why optimize
        // and typeCheck visit it separately.
        return new PairIterator<Expression>(documentExp, filter);

    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        // Both slots are checked, so an expression held in both is replaced in both.
        if (documentExp == original) {
            documentExp = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }

        return found;
    }

    public int getImplementationMethod() {
        return 2;
    }

    /**
     * Iterate over the result of the instruction to create the next item
     *
     * @param context The XPath dynamic context for the processing
     * @throws net.sf.saxon.trans.XPathException
     *          if any dynamic error occurs
     */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Items are produced by process() on the new thread and handed through the conduit. The
        // consumer is returned as soon as the thread starts.
        Conduit conduit = new Conduit();
        final PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(getContainer().getHostLanguage());
        // Separate thread so we don't fill up a pipe and stall;
        SequenceExchanger.EvaluationThread eval = new SequenceExchanger.EvaluationThread(this, pipe, context, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        Thread thread = new Thread(eval);
        thread.start();
        return consumer;

    }

    @Override
    public void process(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        PipelineConfiguration pipe = out.getPipelineConfiguration();
        // SequenceFilter requires a SequenceWriter, so any other receiver is wrapped first.
        if (!(out instanceof SequenceWriter)) {
            out = new SequenceTransmitter(out);
            out.setPipelineConfiguration(pipe);
        }
        // The filter stage is skipped only when the filter is the literal true.
        if (!Literal.isConstantBoolean(filter, true)) {
            out = new SequenceFilter((SequenceWriter)out, context, filter);
        }

        // Events the WatchManager passes on are discarded; copies reach out through the
        // DecomposingFeed held by the watch.
        WatchManager wm = new WatchManager(new Sink(pipe));
        wm.setXPathContext(context);
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        // The new context writes to the WatchManager and forms the bottom of the watch's context
        // stack.
        final XPathContext c2 = context.newContext();
        c2.setReceiver(wm);
        final Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(c2);

        Feed outFeed = new DecomposingFeed(out);
        final CopyOfWatch watch = new CopyOfWatch(outFeed, contextStack);
        watch.setSelection(selectPattern);

        wm.addWatch(watch);
        // the WatchManager's document node serves as the anchor
        watch.setAnchorNode(wm.getDocumentNode());

        // Links must be set before sending. The document expression must be a Doc or DocumentFn.
        stb.setUnderlyingReceiver(wm);
        if (documentExp instanceof Doc) {
            ((Doc)documentExp).sendDocument(context, stb);
        } else {
            ((DocumentFn)documentExp).sendDocuments(context, stb);
        }
    }

    // use the interpreted (non-streaming) expression compiler
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }

}
