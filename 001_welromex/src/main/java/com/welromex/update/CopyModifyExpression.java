package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This class implements an update expression of the form
 *
 * copy-modify(copyBindings, modifyExpression, returnExpression)
 *
 */
public class CopyModifyExpression extends Expression {

    /**
     * Evaluated into a fresh pending update list each time this expression is evaluated.
     * checkForUpdatingSubexpressions requires it to be an updating expression, () or error().
     */
    private Expression updateExp;
    private Expression returnExp;
    /**
     * Not set by the constructor. setCopyBindings must be called before copy(), explain() or
     * evaluation, all of which dereference it. It must deliver only nodes.
     */
    private Expression copyBindings;
    private int validationMode;

    public CopyModifyExpression(Expression update, Expression ret, int validationMode) {
        this.updateExp = update;
        this.returnExp = ret;
        this.validationMode = validationMode;
    }

    public void setCopyBindings(Expression copyBindings) {
        this.copyBindings = copyBindings;
    }

    /**
     * Determine the cardinality of the result - same as the return expression
     */

    public int computeCardinality() {
        return returnExp.getCardinality();
    }

    /**
     * Determine the item type - same as the return expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        return returnExp.getItemType(th);
    }

    /**
     * Handle the case where the copy-modify expression is the operand of another updating expression.
     * @return false
     */

    public boolean isUpdatingExpression() {
        // Returning false means an enclosing updating expression treats this as non-updating. The
        // modify clause's updates are applied inside doUpdates and never reach the caller's
        // pending update list.
        return false;
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    public Iterator<Expression> iterateSubExpressions() {
        // The order is updateExp, returnExp, copyBindings. It holds copyBindings as given,
        // including null if setCopyBindings was never called.
        Expression[] sub = {updateExp, returnExp, copyBindings};
        return Arrays.asList(sub).iterator();
    }

    /**
     * Check that the modify clause is an updating expression (or () or error()) and that the
     * return clause is not an updating expression.
     */

    public void checkForUpdatingSubexpressions() throws XPathException {
        // The modify clause fails with XUST0002 unless it is allowed in an updating context. The
        // return clause fails with XUST0001 if it is itself updating.
        if (!ExpressionTool.isAllowedInUpdatingContext(updateExp)) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())", "XUST0002");
        }
        if (returnExp.isUpdatingExpression()) {
            throw new XPathException("Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (original == returnExp) {
            returnExp = replacement;
            return true;
        }
        if (original == copyBindings) {
            copyBindings = replacement;
            return true;
        }
        return false;
    }

    /*@NotNull*/
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        copyBindings = visitor.simplify(copyBindings);
        updateExp = visitor.simplify(updateExp);
        returnExp = visitor.simplify(returnExp);
        return this;
    }

    /**
     * Type-check the expression. At this stage we only do generic type checking, selecting
     * implementation methods if type-checking can be done earlier
     */
    /*@NotNull*/
    public Expression typeCheck(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        copyBindings = visitor.typeCheck(copyBindings, contextItemType);
        updateExp = visitor.typeCheck(updateExp, contextItemType);
        returnExp = visitor.typeCheck(returnExp, contextItemType);
        return this;
    }

    /*@NotNull*/
    public Expression optimize(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        copyBindings = visitor.optimize(copyBindings, contextItemType);
        updateExp = visitor.optimize(updateExp, contextItemType);
        returnExp = visitor.optimize(returnExp, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     */

    /*@NotNull*/
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes this whole expression, the result replaces it. Otherwise the offer is
        // passed down to each operand in turn.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            updateExp = doPromotion(updateExp, offer);
            returnExp = doPromotion(returnExp, offer);
            copyBindings = doPromotion(copyBindings, offer);
            return this;
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    /*@NotNull*/
    public Expression copy() {
        // validationMode is an int, so the copy gets the same value; only the three operands are
        // deep-copied.
        CopyModifyExpression exp =
                new CopyModifyExpression(updateExp.copy(), returnExp.copy(), validationMode);
        exp.setCopyBindings(copyBindings.copy());
        return exp;
    }

    /**
     * Output an abstract expression tree to the output stream
     */

    public void explain(/*@NotNull*/ ExpressionPresenter out) {
        out.startElement("copyModify");
        out.startElement("copyBindings");
        copyBindings.explain(out);
        out.endElement();
        out.startElement("modify");
        updateExp.explain(out);
        out.endElement();
        out.startElement("return");
        returnExp.explain(out);
        out.endElement();
        out.endElement();
    }


    /**
     * Iterate over the results
     */

    /*@Nullable*/
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The updates must be applied before the return clause is evaluated, so that it sees the
        // modified copies. iterate, evaluateItem, iterateEvents and process all keep this order.
        doUpdates(context);
        return returnExp.iterate(context);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.evaluateItem(context);
    }

    /*@Nullable*/
    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.iterateEvents(context);
    }

    public void process(XPathContext context) throws XPathException {
        doUpdates(context);
        returnExp.process(context);
    }

    /**
     * Apply the updates specified by the modify expression to the copied nodes
     * @param context the dynamic evaluation context
     * @throws XPathException if the updates don't apply only to nodes within the selected tree
     */

    private void doUpdates(XPathContext context) throws XPathException {
        // A new list per call keeps these updates apart from any outer pending update list and
        // from earlier evaluations.
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList();
        updateExp.evaluatePendingUpdates(context, pul);
        // The updates are applied before the containment check below, so the affected trees are
        // those the list reports after applying.
        pul.apply(context, validationMode);

        // Check that all updated nodes belong to the copied tree

        Set<NodeInfo> copiedNodes = new HashSet<NodeInfo>();
        SequenceIterator copyIter = copyBindings.iterate(context);
        while (true) {
            // The cast fails unless every item of copyBindings is a node.
            NodeInfo node = (NodeInfo) copyIter.next();
            if (node == null) {
                break;
            }
            copiedNodes.add(node);
        }

        // conservative solution:
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            // Reached when some affected tree is not among the copied nodes. If copyBindings is
            // empty, any update at all fails here. If nothing was updated, containsAll on an empty
            // collection is true and no error is raised.
            XPathException err = new XPathException("A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
    }


    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }
}
