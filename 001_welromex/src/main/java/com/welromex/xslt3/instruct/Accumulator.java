package com.welromex.xslt3.instruct;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.Type;

/**
 * The compiled form of an xsl:accumulator declaration. The rules of the accumulator are held in
 * two modes: the pre-descent rules, applied when a node is reached (before its descendants), and
 * the post-descent rules, applied after its descendants. Walking a document in document order and
 * letting each matching rule compute a new value from the current one gives, for every node, the
 * value before its descendants (accumulator-before) and the value after them (accumulator-after).
 *
 * <p>A streamed document is walked by an AccumulatorWatch; an ordinary tree is walked here, once
 * per document and transformation, and the values of all its nodes are kept for later calls.</p>
 */

public class Accumulator {

    private StructuredQName accumulatorName;
    private Mode preDescentRules;
    private Mode postDescentRules;
    private Expression initialValueExpression;
    private SlotManager slotManager;

    /**
     * Create an accumulator with no rules
     * @param name the name of the accumulator
     */

    public Accumulator(StructuredQName name) {
        this.accumulatorName = name;
        // Separate modes let one node match both a pre-descent rule and a post-descent rule.
        this.preDescentRules = new Mode(Mode.ACCUMULATOR, name);
        this.postDescentRules = new Mode(Mode.ACCUMULATOR, name);
    }

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public Mode getPreDescentRules() {
        return preDescentRules;
    }

    public Mode getPostDescentRules() {
        return postDescentRules;
    }

    public Expression getInitialValueExpression() {
        return initialValueExpression;
    }

    public void setInitialValueExpression(Expression initialValueExpression) {
        this.initialValueExpression = initialValueExpression;
    }

    /**
     * Set the stack frame shared by the initial value and all the rules: slot 0 holds $value.
     */
    public void setSlotManager(SlotManager slotManager) {
        this.slotManager = slotManager;
    }

    /**
     * Get the value of the accumulator for a node of an ordinary (non-streamed) tree
     * @param node the node
     * @param after false for the value before the descendants of the node are visited, true for
     * the value after them
     * @param context the dynamic context
     * @return the value of the accumulator
     * @throws XPathException if evaluating the initial value or a rule fails
     */

    public Sequence getValue(NodeInfo node, boolean after, XPathContext context) throws XPathException {
        NodeInfo root = node.getRoot();
        Controller controller = context.getController();
        // The key includes the document number, so each controller keeps one table per document.
        String key = "accumulator-values-" + root.getDocumentNumber();
        @SuppressWarnings("unchecked")
        Map<NodeInfo, Sequence[]> table = (Map<NodeInfo, Sequence[]>) controller.getUserData(this, key);
        // The first request for any node of a document walks the whole document, and later
        // requests only look up the table.
        if (table == null) {
            table = new HashMap<NodeInfo, Sequence[]>();
            XPathContextMajor c = context.newCleanContext();
            // The frame for the initial value uses the accumulator's shared slot manager.
            c.openStackFrame(slotManager);
            Sequence initial = ExpressionTool.eagerEvaluate(initialValueExpression, c);
            walk(root, initial, c, table);
            controller.setUserData(this, key, table);
        }
        // Only nodes reached by the walk have entries. Namespace nodes are never visited, so
        // asking for one always fails here.
        Sequence[] values = table.get(node);
        if (values == null) {
            XPathException err = new XPathException("No value of accumulator " +
                    accumulatorName.getDisplayName() + " is available for this node");
            err.setXPathContext(context);
            throw err;
        }
        // Index 0 holds the value before the descendants, and index 1 the value after them.
        return values[after ? 1 : 0];
    }

    /**
     * Visit a node and its subtree, recording the values before and after its descendants
     * @return the value after the node
     */

    private Sequence walk(NodeInfo node, Sequence value, XPathContextMajor c, Map<NodeInfo, Sequence[]> table)
            throws XPathException {
        // The node's own pre-descent rule is applied first, so the "before" value already includes
        // it.
        value = applyRule(preDescentRules, node, value, c);
        Sequence before = value;
        int kind = node.getNodeKind();
        if (kind == Type.ELEMENT) {
            AxisIterator atts = node.iterateAxis(AxisInfo.ATTRIBUTE);
            NodeInfo att;
            while ((att = atts.next()) != null) {
                // An attribute has no descendants, so its pre-descent and post-descent rules run
                // back to back. The value then passes through the attributes, in axis order,
                // before reaching the children.
                Sequence b = applyRule(preDescentRules, att, value, c);
                value = applyRule(postDescentRules, att, b, c);
                table.put(att, new Sequence[]{b, value});
            }
        }
        // Text, comment and processing-instruction nodes have no children here; only their own two
        // rules apply.
        if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
            AxisIterator kids = node.iterateAxis(AxisInfo.CHILD);
            NodeInfo child;
            while ((child = kids.next()) != null) {
                value = walk(child, value, c, table);
            }
        }
        value = applyRule(postDescentRules, node, value, c);
        // The node's entry is recorded after its subtree. The returned value carries on to the
        // next sibling.
        table.put(node, new Sequence[]{before, value});
        return value;
    }

    /**
     * Apply the best rule of a mode that matches the node, if there is one, in a fresh context
     * whose context item is the node and whose slot 0 holds the current value.
     */

    private Sequence applyRule(Mode mode, NodeInfo node, Sequence value, XPathContextMajor c) throws XPathException {
        Rule rule = mode.getRule(node, c);
        // When no rule matches, the value passes through unchanged.
        if (rule == null) {
            return value;
        }
        AccumulatorRule target = (AccumulatorRule) rule.getAction();
        // Each rule runs in a clean context with its own frame, so one rule's local variables
        // never reach another.
        XPathContextMajor c2 = c.newCleanContext();
        UnfailingIterator focus = SingletonIterator.makeIterator(node);
        // The iterator is advanced so that the node becomes the context item, at position 1.
        focus.next();
        c2.setCurrentIterator(focus);
        c2.openStackFrame(target.getStackFrameMap());
        // Slot 0 holds $value.
        c2.setLocalVariable(0, value);
        return ExpressionTool.eagerEvaluate(target.getNewValueExpression(), c2);
    }
}
