package com.welromex.expr;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.evpull.EventIteratorOverSequence;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PositionVariable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.tree.iter.LookaheadIteratorImpl;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;

/**
 * An "outer for" expression: the XQuery 3.0 clause "for $x allowing empty in E". It behaves like
 * an ordinary for expression, except that when E is empty the action is evaluated once, with $x
 * bound to the empty sequence and the position variable (if any) bound to zero.
 */

public class OuterForExpression extends ForExpression {

    /**
     * Get a name identifying the kind of expression, in terms meaningful to a user.
     * @return "outerFor"
     */

    public String getExpressionName() {
        return "outerFor";
    }

    /**
     * The range variable of an outer for may be bound to the empty sequence
     * @return {@link StaticProperty#ALLOWS_ZERO_OR_ONE}
     */

    protected int getRangeVariableCardinality() {
        // Zero-or-one rather than exactly-one, because $x is bound to the empty sequence when the
        // input is empty.
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    /**
     * Type-check the expression. Unlike an ordinary for expression, an empty input does not make
     * the whole expression empty, so the action is always kept.
     */

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        sequence = visitor.typeCheck(sequence, contextItemType);
        if (requiredType != null) {
            // The declared type is checked item by item against the whole input, which may be
            // empty or hold many items.
            SequenceType sequenceType = SequenceType.makeSequenceType(
                    requiredType.getPrimaryType(), StaticProperty.ALLOWS_ZERO_OR_MORE);
            RoleLocator role = new RoleLocator(RoleLocator.VARIABLE, variableName, 0);
            sequence = TypeChecker.strictTypeCheck(sequence, sequenceType, role, visitor.getStaticContext());
            // References to $x are given zero-or-one cardinality, so later checks never assume the
            // variable is non-empty.
            refineTypeInformation(sequence.getItemType(visitor.getConfiguration().getTypeHierarchy()),
                    getRangeVariableCardinality(), null, sequence.getSpecialProperties(), visitor, this);
        }
        // The action is always type-checked and kept, even when the input is statically empty,
        // because it still runs once.
        action = visitor.typeCheck(action, contextItemType);
        return this;
    }

    /**
     * Optimize the expression. The rewrites that an ordinary for expression makes (dropping it
     * when the input is empty, turning a where clause into a predicate, replacing "at $p" by a
     * range) change the result of an outer for, so only the operands are optimized.
     */

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        sequence = visitor.optimize(sequence, contextItemType);
        action = visitor.optimize(action, contextItemType);
        return this;
    }

    /**
     * The action is evaluated at least once, so the cardinality is that of an ordinary for
     * expression whose input can never be empty
     */

    public int computeCardinality() {
        int c1 = sequence.getCardinality();
        // For example, an input of zero-or-more is treated as one-or-more, and an input of
        // zero-or-one as exactly one. An empty input still yields one evaluation of the action.
        if (Cardinality.allowsZero(c1)) {
            c1 = (c1 & ~StaticProperty.ALLOWS_ZERO) | StaticProperty.ALLOWS_ONE;
        }
        return Cardinality.multiply(c1, action.getCardinality());
    }

    public Expression copy() {
        OuterForExpression forExp = new OuterForExpression();
        forExp.setRequiredType(requiredType);
        forExp.setVariableQName(variableName);
        forExp.setSequence(sequence.copy());
        Expression newAction = action.copy();
        forExp.setAction(newAction);
        // The slot number is kept unchanged, since the copied action refers to the same local
        // slots.
        forExp.slotNumber = slotNumber;
        // Without this rebinding, the references in the copied action would still point at this
        // expression's variable.
        ExpressionTool.rebindVariableReferences(newAction, this, forExp);
        if (positionVariable != null) {
            // The position variable gets a new object too, with its references rebound to it.
            PositionVariable pv2 = new PositionVariable();
            pv2.setVariableQName(positionVariable.getVariableQName());
            forExp.setPositionVariable(pv2);
            ExpressionTool.rebindVariableReferences(newAction, positionVariable, pv2);
        }
        return forExp;
    }

    /**
     * Bind the range variable to the empty sequence and the position variable to zero, for the
     * single evaluation of the action when the input is empty
     * @param context the dynamic context
     */

    private void bindEmpty(XPathContext context) {
        context.setLocalVariable(getLocalSlotNumber(), EmptySequence.getInstance());
        if (positionVariable != null) {
            // Zero can never be a real position, because positions count from 1.
            context.setLocalVariable(positionVariable.getLocalSlotNumber(), Int64Value.ZERO);
        }
    }

    /**
     * Iterate over the result: the action mapped over the input items, or the action evaluated
     * once with the variable empty if there are no input items
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Lookahead makes it possible to test for an empty input without consuming the first item.
        LookaheadIterator base = LookaheadIteratorImpl.makeLookaheadIterator(sequence.iterate(context));
        if (!base.hasNext()) {
            bindEmpty(context);
            // In the empty case the action runs once in the caller's context, with the empty
            // bindings set just above.
            return action.iterate(context);
        }
        // A value of -1 means there is no position variable.
        int pslot = (positionVariable == null ? -1 : positionVariable.getLocalSlotNumber());
        MappingAction map = new MappingAction(context, getLocalSlotNumber(), pslot, action);
        return new MappingIterator(base, map);
    }

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        return new EventIteratorOverSequence(iterate(context));
    }

    /**
     * Process this expression as an instruction, writing results to the current outputter
     */

    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = sequence.iterate(context);
        // Position starts at 1 and is incremented after each item, so it is still 1 after the loop
        // only if the input was empty.
        int position = 1;
        int slot = getLocalSlotNumber();
        int pslot = (positionVariable == null ? -1 : positionVariable.getLocalSlotNumber());
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            context.setLocalVariable(slot, item);
            if (pslot >= 0) {
                context.setLocalVariable(pslot, Int64Value.makeIntegerValue(position));
            }
            position++;
            action.process(context);
        }
        // The action runs once with empty bindings only when the loop above saw no item.
        if (position == 1) {
            bindEmpty(context);
            action.process(context);
        }
    }

    /**
     * Evaluate an updating outer for expression, adding the results to a pending update list
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        SequenceIterator iter = sequence.iterate(context);
        int position = 1;
        int slot = getLocalSlotNumber();
        int pslot = (positionVariable == null ? -1 : positionVariable.getLocalSlotNumber());
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            context.setLocalVariable(slot, item);
            if (pslot >= 0) {
                context.setLocalVariable(pslot, Int64Value.makeIntegerValue(position));
            }
            position++;
            action.evaluatePendingUpdates(context, pul);
        }
        // This is the same empty-input rule as in process: the updates from one evaluation of the
        // action are added.
        if (position == 1) {
            bindEmpty(context);
            action.evaluatePendingUpdates(context, pul);
        }
    }

    public String toString() {
        return "for $" + getVariableEQName() + " allowing empty" +
                " in " + (sequence == null ? "(...)" : sequence.toString()) +
                " return " + (action == null ? "(...)" : ExpressionTool.parenthesize(action));
    }

    protected void explainSpecializedAttributes(ExpressionPresenter out) {
        // This attribute is the only thing that tells an outer for apart from an ordinary for in
        // the explain output.
        out.emitAttribute("outer", "true");
    }
}
