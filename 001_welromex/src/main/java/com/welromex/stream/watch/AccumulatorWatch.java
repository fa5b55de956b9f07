package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingNode;
import com.welromex.validate.AbstractWatch;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRule;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

/**
 * A Watch represents a streamable axis step: it registers interest in certain events as they
 * arrive (represented by nodes in the FleetingOM), it receives the nodes, and does something
 * with each node. A watch typically appears as the controlling callback on a Feed.
 *
 * This watch selects every node and applies the pre-descent and post-descent rules of an
 * accumulator to each of them in turn, maintaining the current value of the accumulator.
 *
 *
 * @see com.welromex.stream.feed.Feed
 */

public class AccumulatorWatch extends AbstractWatch  {



    /**
     * The accumulator whose initial value and pre- and post-descent rules drive this watch.
     */
    private Accumulator accumulator;

    private Mode preDescentMode;
    private Mode postDescentMode;

    /**
     * One entry per open parent node, pushed at its start tag and popped at its end tag, so the
     * depth of both stacks always matches the nesting of selected nodes.
     */
    private Stack<Sequence> valueStack = new Stack<Sequence>();
    private Stack<FleetingNode> nodeStack = new Stack<FleetingNode>();

    /**
     * The running accumulator value, replaced by each rule that fires; between events it is the
     * post-descent value of the last node processed.
     */
    private Sequence value;
    private XPathContext context;

    private WatchManager watchManager;

    /**
     * Create an AccumulatorWatch
     *
     * @param accumulator the accumulator to be applied
     */

    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;
        this.preDescentMode = accumulator.getPreDescentRules();
        this.postDescentMode = accumulator.getPostDescentRules();
        // Every node is selected, so the accumulator sees the whole document in order.
        setSelection(new ItemTypePattern(AnyNodeTest.getInstance()));
    }

    public XPathContext getContext() {
        return context;
    }

    @Override
    public void open() throws XPathException {
        // A clean context with its own ManualIterator, so the position counter here does not
        // disturb the caller's context; watchManager must be set before open() is called.
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentIterator(new ManualIterator());
        // Evaluate the initial value of the accumulator
        value = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    /**
     * Receive notification that a selected node has been encountered. At this point we apply the
     * pre-descent rule for the accumulator, if any.
     */

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        // The same iterator serves every node: each call moves the context item on and increments
        // the position, so position counts the nodes seen so far.
        ManualIterator iter = (ManualIterator)context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
        // The value is pushed after the pre-descent rule has run, so getPreDescentValue() returns
        // the value as it stood on entry to this node's content.
        nodeStack.push(node);
        valueStack.push(value);
        return null;
    }

    private void applyRule(FleetingNode node, Rule rule) throws XPathException {
        // Each rule in these modes is expected to carry an AccumulatorRule; any other action fails
        // the cast.
        AccumulatorRule target = (AccumulatorRule)rule.getAction();
        Expression delta = target.getNewValueExpression();

        // A fresh clean context for each evaluation, so one rule's local variables never leak into
        // the next.
        XPathContextMajor cleanContext = context.newCleanContext();
        Controller controller = cleanContext.getController();
        assert controller != null;

        // The iterator is advanced once so that the node is its current item before it becomes the
        // context.
        UnfailingIterator initialNode = SingletonIterator.makeIterator(node);
        initialNode.next();
        cleanContext.setCurrentIterator(initialNode);
        cleanContext.openStackFrame(target.getStackFrameMap());
        // the current value of the accumulator is held in local variable slot 0
        cleanContext.setLocalVariable(0, value);
        // The result replaces the running value; if evaluation throws, the value stays as it was.
        value = ExpressionTool.evaluate(delta, 8, cleanContext, 100);
    }


    /**
     * Receive notification of a leaf node that matches the selection
     * @param node the leaf node (element or attribute or text or namespace or PI)
     */
    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        // A leaf node has no descendants, so its pre- and post-descent rules run back to back and
        // nothing is pushed on either stack.
        ManualIterator iter = (ManualIterator)context.getCurrentIterator();
        iter.setContextItem(node);
        iter.incrementPosition();
        Rule rule = preDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
        rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        // Pops the node saved at its start tag, because the end event does not carry the node
        // itself.
        FleetingNode node = nodeStack.pop();
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
        // The value is popped without being restored, so the post-descent result carries forward
        // to the following nodes.
        valueStack.pop();
    }

    @Override
    public void close() throws XPathException {

    }

    public Sequence getPreDescentValue() {
        // Throws EmptyStackException when no parent node is open.
        return valueStack.peek();
    }

    public Sequence getPostDescentValue() {
        return value;
    }
}
