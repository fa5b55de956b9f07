package com.welromex.stream.adjunct;

import com.welromex.stream.feed.ComplexNodeEventFeed;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * This class is the adjunct to a Copy instruction: that is, the Copy instruction
 * together with the additional logic needed to execute this instruction in streaming mode.
 */

public class CopyAdjunct extends StreamingAdjunct {

    /**
     * Create a Feed for use with the expression when used in push processing
     *
     * @param stuff the expression being converted into stream form
     * @return FeedMaker
     */
    @Override
    public FeedMaker getFeedMaker(final Expression stuff, int arg) {
        return new EventFeedMaker() {
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> state) throws XPathException {
                return new ComplexNodeEventFeed(stuff, out, state);
            }
        };
    }


    /**
     * Apply the Copy expression in pull mode during the "processLeft" phase
     *
     * @param instr            the Copy expression
     * @param contextStack the streaming context
     * @param state            a stack used to pass information to processRight
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    public static void processLeft(Copy instr, Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException {
        // xsl:copy with a select attribute is rejected outright in streaming mode.
        if (instr.isSelectSpecified()) {
            throw new UnsupportedOperationException("Cannot yet handle xsl:copy with a select attribute in streaming mode");
        }
        XPathContext context = contextStack.peek();
        NodeInfo node = (NodeInfo)instr.getSelectExpression().evaluateItem(context);
        int nodeKind = node.getNodeKind();
        switch (nodeKind) {
            case Type.ELEMENT: {
                ElementInstrAdjunct.processLeft(instr, contextStack, state, node);
                break;
            }
            case Type.DOCUMENT: {
                SequenceReceiver out = context.getReceiver();
                // The current receiver is saved so processRight can restore it after the document
                // is closed.
                state.push(out);
                if (!instr.isPreservingTypes()) {
                    Controller controller = context.getController();
                    Configuration config = controller.getConfiguration();
                    ParseOptions options = new ParseOptions(instr.getValidationOptions());
                    // Whitespace stripping is set to 0 for the validator.
                    options.setStripSpace(0);
                    Receiver val = config.getDocumentValidator(out, node.getBaseURI(), options);
                    // A wrapping receiver is installed only when the validator actually differs
                    // from the output; otherwise the original receiver is kept.
                    if (val != out) {
                        SequenceReceiver sr = new TreeReceiver(val);
                        sr.setPipelineConfiguration(out.getPipelineConfiguration());
                        context.setReceiver(sr);
                        out = sr;
                    }

                }
                out.startDocument(0);
                break;
            }
            default:
                // Other node kinds are copied completely here
                try {
                    // Tail calls are looped until null so the copy finishes here and processRight
                    // has nothing left to do for this kind.
                    TailCall tc = instr.processLeavingTail(context, node);
                    while (tc != null) {
                        tc = tc.processLeavingTail();
                    }
                } catch (XPathException err) {
                    err.maybeSetLocation(instr);
                    throw err;
                }
        }
        // The node kind is pushed last so processRight pops it first; for documents the saved
        // receiver sits beneath it.
        state.push(nodeKind);
    }

    /**
     * Apply the Copy expression in pull mode during the "processRight" phase
     *
     * @param instr            the Copy expression
     * @param contextStack the streaming context
     * @param state            the stack filled by processLeft
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */
    public static void processRight(Copy instr, Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException {
        XPathContext context = contextStack.peek();
        // Assumes state was filled by processLeft for the same instruction, in last-in first-out
        // order.
        int kind = (Integer) state.pop();
        switch (kind) {
            case Type.ELEMENT:
                ElementInstrAdjunct.processRight(instr, contextStack, state);
                break;
            case Type.DOCUMENT: {
                SequenceReceiver out = context.getReceiver();
                // The document is ended on the possibly validating receiver before the saved
                // receiver is restored.
                out.endDocument();
                out = (SequenceReceiver) state.pop();
                context.setReceiver(out);
                break;
            }
            default:
                // do nothing: the instruction was evaluated in processLeft()
        }
    }

}
