package com.welromex.stream.watch;

import com.welromex.stream.TemplateInversion;
import com.welromex.stream.feed.DecomposingFeed;
import com.welromex.stream.feed.ShallowCopyEventFeed;
import com.welromex.stream.om.FleetingDocumentNode;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ITemplateCall;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.value.SequenceExtent;

/**
 * An ApplyTemplatesWatch is a Watch used for selected all events below the start tag of a node selected
 * by xsl:apply-templates (or by a generated xsl:call-template)
 */
public class ApplyTemplatesWatch extends EventPushingWatch {


    /*
     * This class maintains a stack of Activation records, one for each selected parent node
     * whose end tag has not yet been encountered.
     */


    private static class Activation {

        // index of this activation's entry in the list of activations awaiting output

        public int sequence;

        // Flag indicating that the selected node is a document node

        public boolean isDocumentNode;

        // Flag indicating that the selected node is skipped or deep-copied, so that no
        // output of this activation needs to be collected at the end tag.

        public boolean isSkipped;

        // The node being shallow-copied by this activation, if any

        public FleetingNode shallowCopiedNode;

        // The sequence of items constructed by this activation

        public Sequence value;

        // The template used for this activation (record), if any.

        public TemplateInversion template;

        // The XPathContext used to evaluate the template for this activation; its receiver
        // collects the output of the activation.

        public Stack<XPathContext> contextStack;

        // State information for this activation

        public Stack<Object> stateStack;

        // Constructor

        public Activation(int sequence) {
            this.sequence = sequence;
        }

    }


    // the mode triggered by this xsl:apply-templates or xsl:call-template request

    private Mode mode;

    // the XPath context in effect when this xsl:apply-templates/call-template is active.

    private XPathContextMajor localContext;

    // the manager with which new watches are registered

    private WatchManager watchManager;

    // A stack of Activation records. New records are pushed when the start element tag for a selected
    // node is encountered. The corresponding record is popped when the end tag of that selected node is
    // encountered.

    private Stack<Activation> activationStack = new Stack<Activation>();

    /**
     * Activations whose output is buffered until the outermost activation ends; an activation's
     * sequence field is its index in this list.
     */
    private List<Activation> activationsAwaitingOutput = new ArrayList<Activation>(5);

    // actual parameters supplied on the apply-templates call

    private ParameterSet actualParams = null;

    // tunnel parameters supplied on the apply-templates call

    private ParameterSet tunnelParams = null;

    /**
     * Create an ApplyTemplatesWatch
     *
     * @param expression    the xsl:apply-templates instruction, or null
     * @param result        the place where output of results is to be sent
     * @param contextStack  the context for expression evaluation (represented as a stack)
     */

    public ApplyTemplatesWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    // Set up at open time:
    // * evaluation environment
    // * actual and tunnel parameters

    @Override
    public void open() throws XPathException {
        super.open();
        // The expression is null for a watch that implements a built-in rule; parameters are then
        // supplied through the setters instead.
        ITemplateCall exp = (ITemplateCall) getExpression();
        if (exp != null) {
            computeActualParams(exp.getActualParams());
            computeTunnelParams(exp.getTunnelParams());
        }
        // A child context with its own ManualIterator, pushed onto the shared stack so that nested
        // watches evaluate against it; close() pops it again.
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);

        getContextStack().push(localContext);

    }
    
    public void computeActualParams(WithParam[] params) throws XPathException {
        actualParams = Instruction.assembleParams(getContext(), params);

    }

    public void computeTunnelParams(WithParam[] params) throws XPathException {
        tunnelParams = Instruction.assembleTunnelParams(getContext(), params);

    }

    public void setActualParams(ParameterSet params) throws XPathException {
        actualParams = params;
    }

    public void setTunnelParams(ParameterSet params) throws XPathException {
        tunnelParams = params;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Receive notification that a selected node has been encountered. At this point we apply the
     * template to the selected node.
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {

        // The shared iterator moves to each selected node in turn, so position() counts the
        // selected siblings.
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        // Create an activation record to hold the results of evaluating this apply-templates

        Activation activation = new Activation(activationsAwaitingOutput.size());

        // Find the templates applicable to this node

        Rule rule = getRule(node);
        TemplateInversion t = null;

        if (rule == null) {
            // No user-defined template rule available, use a built-in rule

            int action = mode.getBuiltInRuleSet().getDefaultAction(node.getNodeKind());
            switch (action) {
                case BuiltInRuleSet.DEEP_COPY:

                    // copy the selected node and its subtree
                    activation.isSkipped = true;
                    activationStack.push(activation);

                    // register a watch to copy in the selected node

                    XPathContext context = getContextStack().peek();
                    SequenceReceiver receiver = context.getReceiver();
                    Watch copyWatch = new CopyOfWatch(new DecomposingFeed(receiver), getContextStack());
                    copyWatch.setSelection(new AnchorPattern());
                    watchManager.addWatch(copyWatch);
                    return null;

                // The activation is still pushed, so that the matching end tag pops it and the
                // stack stays balanced.
                case BuiltInRuleSet.DEEP_SKIP:
                    // skip the selected node and its subtree
                    activation.isSkipped = true;
                    activationStack.push(activation);
                    return null;

                // A top-level activation writes straight to localContext. A nested one buffers
                // into a SequenceOutputter, so its output stays in document order until the
                // outermost end tag.
                case BuiltInRuleSet.SHALLOW_COPY:

                    // shallow-copy the selected node and apply templates to its children
                    activation.shallowCopiedNode = node;

                    final XPathContext localContext2;
                    if (activationStack.isEmpty()) {
                        localContext2 = localContext;
                    } else {
                        localContext2 = localContext.newMinorContext();
                        SequenceReceiver out = new SequenceOutputter(getPipelineConfiguration());
                        localContext2.setReceiver(out);
                        activationsAwaitingOutput.add(activation);
                    }

                    // A separate context stack keeps the child watch's context pushes apart from
                    // this watch's own stack.
                    Stack<XPathContext> contextStack2 = new Stack<XPathContext>();

                    activation.isSkipped = false;
                    activation.template = t;
                    activation.contextStack = contextStack2;
                    activation.contextStack.push(localContext2);
                    activation.stateStack = new Stack<Object>();
                    activation.isDocumentNode = node instanceof FleetingDocumentNode;
                    activationStack.push(activation);

                    SequenceReceiver receiver2 = localContext2.getReceiver();
                    // The shallow-copy feed is opened and closed together with the child watch, so
                    // the copied start and end tags wrap the children's output.
                    ShallowCopyEventFeed copyFeed = new ShallowCopyEventFeed(mode, new DecomposingFeed(receiver2), contextStack2);

                    ApplyTemplatesWatch watch2 = new ApplyTemplatesWatch(null, receiver2, contextStack2);
                    watch2.setSelection(CHILD_NODE_SELECTION);
                    watch2.setMode(mode);
                    watch2.setWatchManager(watchManager);
                    watch2.setActualParams(actualParams);
                    watch2.setTunnelParams(tunnelParams);
                    watch2.setParentExpressionFeed(copyFeed);
                    watchManager.addWatch(watch2);
                    return null;

                // This case falls through to the shared activation setup below, so the children's
                // output is collected like a template's.
                case BuiltInRuleSet.SHALLOW_SKIP:
                case BuiltInRuleSet.TEXT_COPY:

                    // apply templates to the children of the selected node
                    context = getContextStack().peek();
                    receiver = context.getReceiver();

                    ApplyTemplatesWatch watch = new ApplyTemplatesWatch(null, receiver, getContextStack());
                    watch.setSelection(CHILD_NODE_SELECTION);
                    watch.setMode(mode);
                    watch.setWatchManager(watchManager);
                    watch.setActualParams(actualParams);
                    watch.setTunnelParams(tunnelParams);
                    watch.setParentExpressionFeed(new DecomposingFeed(receiver));
                    watchManager.addWatch(watch);
                    // Here t stays null, so no template watch is registered below.
                    break;

                // Any other built-in action raises XTDE0555, the error for a node that no template
                // rule matches.
                default:
                    XPathException err = new XPathException("No user-defined template rule matches the node " +
                            Navigator.getPath(node), "XTDE0555");
                    ExpressionLocation loc = new ExpressionLocation(localContext.getReceiver().getPipelineConfiguration().getLocationProvider(), locationId);
                    err.setLocator(loc);
                    throw err;
            }
        } else {

            // select the appropriate template

            t = (TemplateInversion)rule.getAction();

            // The frame, parameters, current rule and mode are set on the shared localContext, so
            // each selected node overwrites the values left by the previous one.
            localContext.openStackFrame(t.getStackFrame());
            localContext.setLocalParameters(actualParams);
            localContext.setTunnelParameters(tunnelParams);
            localContext.setCurrentTemplateRule(rule);
            localContext.setCurrentMode(mode);

        }

        final XPathContext localContext2;
        // The same buffering rule as the shallow-copy case: only nested activations are collected.
        if (activationStack.isEmpty()) {
            localContext2 = localContext;
        } else {
            localContext2 = localContext.newMinorContext();
            SequenceReceiver out = new SequenceOutputter(getPipelineConfiguration());
            localContext2.setReceiver(out);
            activationsAwaitingOutput.add(activation);
        }

        activation.isSkipped = false;
        activation.template = t;
        activation.contextStack = new Stack<XPathContext>();
        activation.contextStack.push(localContext2);
        activation.stateStack = new Stack<Object>();
        activation.isDocumentNode = node instanceof FleetingDocumentNode;
        activationStack.push(activation);

        if (t != null) {
            // The inverted template supplies its own watch, which writes into this activation's
            // context stack.
            Watch watch2 = t.getWatch(watchManager, activation.contextStack);
            watchManager.addWatch(watch2);
        }

        return null;

    }

    /**
     * Get the best matching template for a given node
     * @param node      the node to which the template rule should apply
     * @return the best matching template rule, or null if none exists
     */

    protected Rule getRule(FleetingNode node) throws XPathException {
        return mode.getRule(node, getContext());
    }

    /**
     * Receive notification of a leaf node that matches the selection
     * @param node the leaf node (element or attribute or text or namespace or PI)
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {

        // locate the template rule for this node

        Rule rule = mode.getRule(node, getContext());
        // Set before the null check, so a built-in rule leaves a null current template rule.
        localContext.setCurrentTemplateRule(rule);
        ManualIterator iter = (ManualIterator) localContext.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();

        if (rule == null) {

            // use a built-in rule
            int kind = node.getNodeKind();
            int action = mode.getBuiltInRuleSet().getDefaultAction(kind);


            switch (action) {
                case BuiltInRuleSet.DEEP_COPY:
                    // copy the node
                    if (activationStack.isEmpty()) {
                        // write directly to output
                        localContext.getReceiver().append(node);
                    } else {
                        // otherwise write to current output
                        Activation act = activationStack.peek();
                        // A nested leaf is copied into the receiver of the innermost open
                        // activation, so it keeps its place among the buffered output.
                        node.copy(act.contextStack.peek().getReceiver(), 0, locationId);
                    }
                    break;

                case BuiltInRuleSet.DEEP_SKIP:
                    // skip the node
                    break;

                case BuiltInRuleSet.TEXT_COPY:
                    // output the string value of the node as text

                    if (activationStack.isEmpty()) {
                        // write directly to output
                        localContext.getReceiver().characters(node.getStringValueCS(), locationId, 0);
                    } else {
                        // otherwise write to current output
                        Activation act = activationStack.peek();
                        act.contextStack.peek().getReceiver().characters(node.getStringValueCS(), locationId, 0);
                    }
                    break;

                default:
                    XPathException err = new XPathException("No user-defined template rule matches the node " +
                            Navigator.getPath(node), "XTDE0555");
                    ExpressionLocation loc = new ExpressionLocation(localContext.getReceiver().getPipelineConfiguration().getLocationProvider(), locationId);
                    err.setLocator(loc);
                    throw err;
            }


        } else {

            // select the template

            RuleTarget target = rule.getAction();

            // Leaf nodes need no streaming, so an inverted template runs through its original
            // template.
            Template template = (target instanceof Template ?
                                        (Template)target :
                                         ((TemplateInversion) target).getOriginalTemplate());

            // open a stack frame for the call of the template and apply it to the node
            localContext.openStackFrame(template.getStackFrameMap());
            localContext.setLocalParameters(actualParams);
            localContext.setTunnelParameters(tunnelParams);
            localContext.setCurrentMode(mode);
            template.apply(localContext);

        }
    }

    /**
     * Receive notification that an end tag has occured, that matches the selection of this watch
     */

    public void endSelectedParentNode(int locationId) throws XPathException {
        Activation activation = activationStack.pop();
        // When the outermost activation ends, all buffered nested output is flushed in order of
        // registration. A buffer with no stored value would fail here with a null.
        if (activationStack.isEmpty()) {
            // send the output collected by nested activations to the result
            SequenceReceiver receiver = getResult();
            for (Activation a : activationsAwaitingOutput) {
                SequenceIterator iter = a.value.iterate();
                while (true) {
                    Item item = iter.next();
                    if (item == null) {
                        break;
                    }
                    receiver.append(item);
                }
            }
            activationsAwaitingOutput.clear();
        } else if (!activation.isSkipped) {
            XPathContext context = activation.contextStack.pop();
            final SequenceOutputter temp = (SequenceOutputter)context.getReceiver();
            int seq = activation.sequence;
            // The captured items are taken before the outputter is closed.
            Sequence val = SequenceExtent.makeSequenceExtent(temp.getList());
            temp.close();
            activationsAwaitingOutput.get(seq).value = val;
        }
    }

    @Override
    public void close() throws XPathException {
        getContextStack().pop();
        super.close();
    }

    /**
     * A pattern that matches the children of a selected node,
     * but not the selected node itself
     */

    private static AncestorQualifiedPattern CHILD_NODE_SELECTION =
                new AncestorQualifiedPattern(
                        new ItemTypePattern(AnyChildNodeTest.getInstance()),
                        new AnchorPattern(),
                        AxisInfo.PARENT
                );

}
