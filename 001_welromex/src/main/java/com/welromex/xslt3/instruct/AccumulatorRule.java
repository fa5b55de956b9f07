package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.RuleTarget;

/**
 * The compiled form of an xsl:accumulator-rule: the expression that computes the new value of the
 * accumulator when the rule's pattern matches a node. The current value is read as $value, which
 * is local variable slot 0 of the stack frame described by {@link #getStackFrameMap()}. The rule
 * is the action of a rule in one of the accumulator's two modes (pre-descent or post-descent).
 */

public class AccumulatorRule implements RuleTarget {

    /**
     * Not final, because the setter replaces it when the expression is rewritten after
     * compilation.
     */
    private Expression newValueExpression;
    /**
     * Shared with the accumulator's other rules. The new-value expression's variable slots are
     * allocated in this map, with $value at slot 0.
     */
    private SlotManager stackFrameMap;
    private boolean postDescent;

    /**
     * Create an accumulator rule
     * @param newValueExpression the expression computing the new value
     * @param stackFrameMap the stack frame of the accumulator, slot 0 holding the current value
     * @param postDescent true if the rule applies after the descendants of a node, false if before
     */

    public AccumulatorRule(Expression newValueExpression, SlotManager stackFrameMap, boolean postDescent) {
        this.newValueExpression = newValueExpression;
        this.stackFrameMap = stackFrameMap;
        this.postDescent = postDescent;
    }

    public Expression getNewValueExpression() {
        return newValueExpression;
    }

    public void setNewValueExpression(Expression newValueExpression) {
        this.newValueExpression = newValueExpression;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public boolean isPostDescent() {
        return postDescent;
    }

    public void explain(ExpressionPresenter presenter) {
        presenter.startElement("accumulatorRule");
        // "start" for pre-descent rules and "end" for post-descent ones, matching the two phases
        // of xsl:accumulator-rule.
        presenter.emitAttribute("phase", postDescent ? "end" : "start");
        newValueExpression.explain(presenter);
        presenter.endElement();
    }
}
