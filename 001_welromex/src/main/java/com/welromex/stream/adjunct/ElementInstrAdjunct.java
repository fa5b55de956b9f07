/*
 * Handles an element constructor during streaming in two halves around its content. processLeft
 * writes the start tag after saving the current receiver on the state stack, and may install a
 * validator or an empty-content handler as the context's receiver. processRight ends the element
 * on whatever receiver is current and then restores the saved one. The two calls must pair up with
 * the same context on top, and nothing else may be left pushed on the state stack between them.
 */
package com.welromex.stream.adjunct;

import com.welromex.stream.feed.ComplexNodeEventFeed;
import com.welromex.stream.feed.EventFeed;
import com.welromex.stream.feed.EventFeedMaker;
import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.FeedMaker;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.OnEmptyHandler;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

public class ElementInstrAdjunct extends StreamingAdjunct {
    @Override
    public FeedMaker getFeedMaker(final Expression expression, int arg) {
        return new EventFeedMaker() {
            @Override
            public EventFeed makeEventFeed(WatchManager watchManager, Feed out, Stack<XPathContext> contextStack) throws XPathException {
                return new ComplexNodeEventFeed(expression, out, contextStack);
            }
        };
    }

    public static void processLeft(ElementCreator instr, Stack<XPathContext> contextStack, Stack<Object> state, NodeInfo copiedNode) throws XPathException {
        XPathContext context = contextStack.peek();
        try {
            NodeName elemName = instr.getElementName(context, copiedNode);
            SchemaType typeCode = null;
            // Validation action preserve gives the start tag type AnyType; every other action gives
            // Untyped.
            if (instr.getValidationAction() == Validation.PRESERVE) {
                typeCode = AnyType.getInstance();
            } else {
                typeCode = Untyped.getInstance();
            }

            SequenceReceiver out = context.getReceiver();
            // The receiver is pushed before any wrapping happens, so processRight can remove both
            // the validator and the empty-content handler in a single step.
            state.push(out);

            Receiver elemOut = out;
            if (!instr.isPreservingTypes()) {
                Controller controller = context.getController();
                assert controller != null;
                ParseOptions options = new ParseOptions(instr.getValidationOptions());
                options.setTopLevelElement(elemName);
                Receiver validator = context.getConfiguration().getElementValidator(out, options, instr.getLocationId());
                // If the configuration hands back the same receiver, no validation applies and the
                // context keeps its receiver.
                if (validator != out) {
                    out = new TreeReceiver(validator);
                    context.setReceiver(out);
                }
                elemOut = out;
            }

            // The empty-content handler sits on top of any validating receiver, so the start tag
            // and later content pass through it first.
            if (instr.getOnEmpty() != null) {
                OnEmptyHandler monitor = new OnEmptyHandler(out, instr.getOnEmpty(), context);
                context.setReceiver(monitor);
                elemOut = monitor;
            }

            // A base URI is set only when the output has none, so an existing system id is kept.
            if (elemOut.getSystemId() == null) {
                elemOut.setSystemId(instr.getNewBaseURI(context, copiedNode));
            }
            int properties = 0;
            if (!instr.isInheritNamespaces()) {
                // A flag is set on the start tag when namespaces are not inherited.
                properties |= ReceiverOptions.DISINHERIT_NAMESPACES;
            }
            elemOut.startElement(elemName, typeCode, instr.getLocationId(), properties);
            // complete the start tag by outputting the namespace nodes
            instr.outputNamespaceNodes(context, elemOut, elemName, copiedNode);
        } catch (XPathException e) {
            // Location and context are attached only where the error does not already carry them,
            // and then the error is rethrown.
            e.maybeSetLocation(instr);
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Closes the element on the current receiver and puts back the receiver saved by processLeft,
     * discarding any validator or empty-content wrapper.
     */
    public static void processRight(ElementCreator instr, Stack<XPathContext> contextStack, Stack<Object> state) throws XPathException {
        XPathContext context = contextStack.peek();
        // The receiver pushed by processLeft is popped here. endElement goes to the current
        // receiver first, so any validator or empty-content handler sees the end tag before it is
        // replaced.
        SequenceReceiver out = (SequenceReceiver)state.pop();
        context.getReceiver().endElement();
        context.setReceiver(out);
    }
}
