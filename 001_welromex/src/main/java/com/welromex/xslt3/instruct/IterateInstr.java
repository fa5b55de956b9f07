package com.welromex.xslt3.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The compiled form of an xsl:iterate instruction. The select expression gives the items to be
 * processed; the initial expression sets the xsl:param slots of the loop before the first item;
 * the action is evaluated once per item, with that item as the context item; the on-completion
 * expression is evaluated after the last item, unless an xsl:break ended the loop.
 *
 * <p>An xsl:break inside the action leaves its mark as a tail call of {@link BreakInstr#SAXON_BREAK}
 * on the major context of the loop; an xsl:next-iteration sets the parameter slots for the next
 * item directly.</p>
 */

public class IterateInstr extends Instruction implements ContextSwitchingExpression {

    /**
     * All four are dereferenced without null checks in getItemType, createsNewNodes,
     * computeDependencies, copy and processLeavingTail, so none may be null.
     */
    private Expression select;
    private Expression initiallyExp;
    private Expression action;
    private Expression onCompletion;

    /**
     * Create an xsl:iterate instruction
     *
     * @param select       the sequence of items to be processed
     * @param initiallyExp the instruction that sets the initial values of the loop parameters
     * @param action       the body of the loop
     * @param onCompletion the instruction evaluated when the input is exhausted
     */

    public IterateInstr(Expression select, Expression initiallyExp, Expression action, Expression onCompletion) {
        this.select = select;
        this.initiallyExp = initiallyExp;
        this.action = action;
        this.onCompletion = onCompletion;
        adoptChildExpression(select);
        adoptChildExpression(initiallyExp);
        adoptChildExpression(action);
        adoptChildExpression(onCompletion);
    }

    public Expression getSelectExpression() {
        return select;
    }

    public Expression getInitialExpression() {
        return initiallyExp;
    }

    public Expression getActionExpression() {
        return action;
    }

    public Expression getOnCompletionExpression() {
        return onCompletion;
    }

    public Expression getControllingExpression() {
        return select;
    }

    public Expression getControlledExpression() {
        return action;
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_ITERATE;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        // A result item can come from either the action or the on-completion part, so the type
        // covers both.
        return Type.getCommonSuperType(action.getItemType(th), onCompletion.getItemType(th), th);
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    public boolean createsNewNodes() {
        // New nodes are assumed if either the action or the on-completion part lacks the
        // non-creative property.
        return (action.getSpecialProperties() & StaticProperty.NON_CREATIVE) == 0 ||
                (onCompletion.getSpecialProperties() & StaticProperty.NON_CREATIVE) == 0;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        select = visitor.simplify(select);
        initiallyExp = visitor.simplify(initiallyExp);
        action = visitor.simplify(action);
        onCompletion = visitor.simplify(onCompletion);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        select = visitor.typeCheck(select, contextItemType);
        adoptChildExpression(select);
        initiallyExp = visitor.typeCheck(initiallyExp, contextItemType);
        adoptChildExpression(initiallyExp);
        // The action and on-completion parts take the item type of select as their context item
        // type. That type is only known once select has been checked, so select must be checked
        // first.
        ExpressionVisitor.ContextItemType cit = new ExpressionVisitor.ContextItemType(select.getItemType(th), false);
        action = visitor.typeCheck(action, cit);
        adoptChildExpression(action);
        onCompletion = visitor.typeCheck(onCompletion, cit);
        adoptChildExpression(onCompletion);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        select = visitor.optimize(select, contextItemType);
        adoptChildExpression(select);
        initiallyExp = visitor.optimize(initiallyExp, contextItemType);
        adoptChildExpression(initiallyExp);
        // The order is the same as in typeCheck: select is optimized first so that the body sees
        // the context item type of the optimized select.
        ExpressionVisitor.ContextItemType cit = new ExpressionVisitor.ContextItemType(select.getItemType(th), false);
        action = visitor.optimize(action, cit);
        adoptChildExpression(action);
        onCompletion = visitor.optimize(onCompletion, cit);
        adoptChildExpression(onCompletion);
        return this;
    }

    /**
     * Only the select expression may be moved out; the body reads parameters that change from
     * one item to the next, so only the rewrites that do not move code are passed into it.
     */
    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        select = doPromotion(select, offer);
        // These three rewrites do not move code out of the body, so they are also offered to the
        // parameters, action and on-completion. Any other kind of offer reaches select alone.
        if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES ||
                offer.action == PromotionOffer.EXTRACT_GLOBAL_VARIABLES ||
                offer.action == PromotionOffer.REPLACE_CURRENT) {
            initiallyExp = doPromotion(initiallyExp, offer);
            action = doPromotion(action, offer);
            onCompletion = doPromotion(onCompletion, offer);
        }
    }

    @Override
    public int computeDependencies() {
        int dependencies = select.getDependencies() | initiallyExp.getDependencies();
        // The body gets its focus from the selected items, not from the caller, so its focus
        // dependence does not make the whole instruction depend on the outer focus. The same holds
        // for on-completion.
        dependencies |= (action.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
        dependencies |= (onCompletion.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
        return dependencies;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        // The order is select, parameters, action, on-completion, the same order as in
        // iterateSubExpressionInfo.
        return Arrays.asList(select, initiallyExp, action, onCompletion).iterator();
    }

    /**
     * The select expression and the parameter defaults are evaluated with the focus of the
     * instruction; the body is evaluated once per selected item, with that item as its focus; the
     * on-completion expression is evaluated after the last item.
     */
    @Override
    public Iterator<SubExpressionInfo> iterateSubExpressionInfo() {
        return Arrays.asList(
                new SubExpressionInfo(select, true, false, INSPECTION_CONTEXT),
                new SubExpressionInfo(initiallyExp, true, false, NAVIGATION_CONTEXT),
                new SubExpressionInfo(action, false, true, INHERITED_CONTEXT),
                new SubExpressionInfo(onCompletion, false, false, INHERITED_CONTEXT)).iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // All four slots are tested rather than stopping at the first match, so an expression held
        // in two slots is replaced in both.
        boolean found = false;
        if (select == original) {
            select = replacement;
            found = true;
        }
        if (initiallyExp == original) {
            initiallyExp = replacement;
            found = true;
        }
        if (action == original) {
            action = replacement;
            found = true;
        }
        if (onCompletion == original) {
            onCompletion = replacement;
            found = true;
        }
        return found;
    }

    @Override
    public Expression copy() {
        return new IterateInstr(select.copy(), initiallyExp.copy(), action.copy(), onCompletion.copy());
    }

    /**
     * Run the loop. The parameters are initialized in a context that carries no supplied template
     * parameters, so a template parameter of the same name is not taken for a loop parameter.
     */
    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The parameters are set before select is iterated, in a fresh major context with empty
        // local and tunnel parameter sets.
        XPathContextMajor init = context.newContext();
        init.setLocalParameters(new ParameterSet());
        init.setTunnelParameters(new ParameterSet());
        initiallyExp.process(init);

        // select is evaluated with the caller's focus. c2 then holds the iterator as its current
        // iterator, so each call of next() makes the returned item the context item of the action.
        SequenceIterator iter = select.iterate(context);
        XPathContextMajor c2 = context.newContext();
        c2.setOrigin(this);
        c2.setCurrentIterator(iter);
        c2.setCurrentTemplateRule(null);
        while (true) {
            // The item is only tested for the end of input; the action reads it through the
            // current iterator of c2.
            Item item = iter.next();
            if (item == null) {
                break;
            }
            action.process(c2);
            // The tail-call mark on c2 is examined after every item. A break closes the input
            // early and skips on-completion entirely. Returning null passes no tail call on to the
            // caller.
            if (BreakInstr.isBreak(c2.getTailCallFunction())) {
                iter.close();
                return null;
            }
        }
        // This is reached only when the input is exhausted. With an empty select, on-completion
        // runs without the action ever having run.
        onCompletion.process(c2);
        return null;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("iterate");
        out.startSubsidiaryElement("select");
        select.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("params");
        initiallyExp.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("action");
        action.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("on-completion");
        onCompletion.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

}
