package com.welromex.update;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.InterpretedExpressionCompiler;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * An expression representing a replace expression for the case "replace value of..."
 */
public class ReplaceValueExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression replacement;

    public ReplaceValueExpression(Expression target, Expression replacement) {
        this.targetExpression = target;
        this.replacement = replacement;
    }

    /**
     * Get an iterator over all the operands (arguments) of the expression.
     * <p/>
     * <p>The order of subexpressions returned by the iterator is not significant except
     * that it must be consistent with the result from {@link #replaceSubExpression}</p>
     *
     * @return an iterator over the subexpressions.
     */

    public Iterator<Expression> iterateSubExpressions() {
        // The order target-then-replacement must match the order used by replaceSubExpression.
        return new PairIterator(targetExpression, replacement);
    }

    /**
     * Simplify the expression
     * @param visitor the expression visitor
     * @return the simplified expression
     * @throws XPathException
     */

    public Expression simplify (ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

        /**
     * Type-check the expression
     * @param visitor the expression visitor
     * @param contextItemType the type of the context item
     * @return the type-checked expression
     * @throws XPathException if failures occur
     */

    public Expression typeCheck (ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);
        // Convert the replacement to a single string value
        replacement = QueryParser.stringify(replacement, true, visitor.getConfiguration());
        replacement = new ValueOf(replacement, false, true);
        // Two separate checks give two error codes: an empty target fails the non-empty check with
        // XUDY0027, and anything other than a single node then fails with XUTY0008. Together they
        // require exactly one node. The optional-node check alone would let an empty target
        // through.
        RoleLocator role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor);
        // A fresh RoleLocator is built so that the second check reports its own error code.
        role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression, SequenceType.OPTIONAL_NODE, false, role, visitor);
        return this;
    }

    /**
     * Optimize the expression
     * @param visitor the expression visitor
     * @param contextItemType the type of the context item
     * @return the optimized expression
     * @throws XPathException if failures occur
     */

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     *
     * @param offer The offer to be made
     * @param parent the parent expression in the tree
     * @return the promoted expression if promotion was offered and accepted, else this expression
     * @throws XPathException if any error is found during expression rewriting
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // If the offer takes the whole expression, its result replaces this one. Otherwise the
        // offer is pushed down into both operands.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        }

        targetExpression = doPromotion(targetExpression, offer);
        replacement = doPromotion(replacement, offer);
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        return new ReplaceValueExpression(targetExpression.copy(), replacement.copy());
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original  the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found, false otherwise
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both fields are tested independently, so if the same object is both operands, both are
        // replaced. The parameter shadows the field, so the field must be written as
        // this.replacement.
        boolean found = false;
        if (targetExpression == original) {
            targetExpression = replacement;
            found = true;
        }
        if (this.replacement == original) {
            this.replacement = replacement;
            found = true;
        }
        return found;
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied destination
     *
     * @param out the destination for the output
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("replaceValue");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    /**
     * Generate the pending updates to the pending update list.
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to be populated
     */
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Evaluate the value expression
        Item newText = replacement.evaluateItem(context);
        // An empty replacement yields no item and becomes the zero-length string.
        String newString = (newText == null ? "" : newText.getStringValue());
        Item targetItem = targetExpression.evaluateItem(context);
        // This cast relies on typeCheck having required exactly one node.
        NodeInfo targetNode = (NodeInfo)targetItem;

        // Validate the replacement value

        XPathException err = null;

        // Only processing instructions and comments have their content checked. Document and
        // namespace targets are rejected. Every other node kind passes with no check.
        switch (targetNode.getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
                if (newString.indexOf("?>") >= 0) {
                    err = new XPathException("Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                }
                break;
            case Type.COMMENT:
                // For example, "a--b" and "ab-" are rejected and "a-b" is accepted.
                if (newString.indexOf("--") >= 0) {
                    err = new XPathException("Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                } else if (newString.endsWith("-")) {
                    err = new XPathException("Replacement comment value cannot end with a hyphen", "XQDY0072");
                }
                break;
            case Type.DOCUMENT:
                err = new XPathException("Cannot replace the value of a document node", "XUTY0008");
                break;
            case Type.NAMESPACE:
                err = new XPathException("Cannot replace the value of a namespace node", "XUTY0008");
                break;
        }
        // The location and dynamic context are attached before the validation error is thrown.
        if (err != null) {
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }


        // Only mutable nodes can receive an update; this error carries a location but no dynamic
        // context.
        if (!(targetNode instanceof MutableNodeInfo)) {
            XPathException er = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            er.setLocator(this);
            throw er;
        }
        try {
            // The change is only queued on the pending update list here and is not applied yet.
            // Errors raised while building the action get this expression's location and context.
            ReplaceValueAction action = new ReplaceValueAction(newString, (MutableNodeInfo) targetNode);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);

        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
     * Get the compiler of this expression
     *
     * @return the compiler, which is specific to a target machine
     */
    @Override
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }

}
