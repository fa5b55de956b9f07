package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements an updating expression delete(target) which deletes a node and its descendants.
 * This version evaluates the node to be deleted, and stores it in a PendingUpdateAction,
 * which is invoked in due course to actually perform the delete operation.
 */
public class DeleteExpression extends BasicUpdatingExpression {

    /**
     * Statically required by typeCheck to be a sequence of nodes. It may be empty, in which case
     * nothing is deleted.
     */
    private Expression targetExpression;

    public DeleteExpression(Expression target) {
        this.targetExpression = target;
    }

    public Iterator<Expression> iterateSubExpressions() {
        return new MonoIterator<Expression>(targetExpression);
    }

    /*@NotNull*/
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    /**
     * Type-check the expression. At this stage we only do generic type checking, selecting
     * implementation methods if type-checking can be done earlier
     */

    /*@NotNull*/
    public Expression typeCheck(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // A target that is not statically a node sequence is reported with XUTY0007 instead of the
        // usual type error code.
        RoleLocator role = new RoleLocator(10, "delete", 0);
        role.setErrorCode("XUTY0007");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.NODE_SEQUENCE, false, role, visitor);
        return this;
    }

    /*@NotNull*/
    public Expression optimize(/*@NotNull*/ ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     */

    /*@NotNull*/
    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        } else {
            // The offer did not take this expression, so it is passed down to the target.
            targetExpression = doPromotion(targetExpression, offer);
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
        return new DeleteExpression(targetExpression.copy());
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (targetExpression == original) {
            targetExpression = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Output an abstract expression tree to the output stream
     */

    public void explain(/*@NotNull*/ ExpressionPresenter out) {
        out.startElement("delete");
        targetExpression.explain(out);
        out.endElement();
    }

    /**
     * Add this expression to the pending update list
     * @param context the dynamic evaluation context
     * @param pul the pending update list to which this update should be added
     * @throws net.sf.saxon.trans.XPathException
     */

    public void evaluatePendingUpdates(XPathContext context, /*@NotNull*/ PendingUpdateList pul) throws XPathException {
        // One DeleteAction is added per qualifying node, in iteration order. This loop does no
        // de-duplication, so a node selected twice yields two actions.
        SequenceIterator iter = targetExpression.iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo) iter.next();
            if (node == null) {
                break;
            } else if (node instanceof MutableNodeInfo) {
                // A node without a parent is skipped silently. This covers nodes already detached
                // and also tree roots.
                if (node.getParent() == null) {
                    //node is already deleted
                } else {
                    try {
                        // The list must be a PendingUpdateListImpl, because the cast below fails
                        // for any other implementation. The location and context are filled in
                        // only where the exception lacks them.
                        DeleteAction action = new DeleteAction(node);
                        action.setOriginator(this);
                        ((PendingUpdateListImpl)pul).add(action);
                    } catch (XPathException e) {
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }
                }
            } else {
                // Any node that is not a MutableNodeInfo cannot be changed in place, so the whole
                // expression fails with SXUP0081.
                XPathException err = new XPathException("Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocator(this);
                throw err;
            }
        }
    }


    @Override
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }
}
