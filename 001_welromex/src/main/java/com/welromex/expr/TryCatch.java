package com.welromex.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * This class implements a try/catch expression: the XQuery 3.0 "try { E } catch N { C }", the
 * saxon:try() extension function and the XSLT 3.0 xsl:try instruction. The try expression is
 * evaluated eagerly, so that any dynamic error it raises is raised inside the try; an error
 * whose code matches the name test of a catch clause is replaced by the value of that clause,
 * which is evaluated in a context that holds the caught error (for the $err:* variables).
 */

public class TryCatch extends Expression {

    private Expression tryExpr;
    private List<CatchClause> catchClauses = new ArrayList<CatchClause>();

    /**
     * Create a try/catch expression with no catch clauses yet
     * @param tryExpr the expression whose errors are to be caught
     */

    public TryCatch(Expression tryExpr) {
        this.tryExpr = tryExpr;
        // Adopting the child links it to this expression as its parent. Catch expressions are
        // adopted in the same way as they are added.
        adoptChildExpression(tryExpr);
    }

    /**
     * Add a catch clause. Clauses are tried in the order they are added.
     * @param test the test of the error codes that the clause catches
     * @param catchExpr the expression evaluated when the clause catches an error
     */

    public void addCatchExpression(QNameTest test, Expression catchExpr) {
        CatchClause clause = new CatchClause();
        clause.nameTest = test;
        clause.catchExpr = catchExpr;
        // Order matters: handleError uses the first clause that matches, so later clauses never
        // see errors that earlier ones catch.
        catchClauses.add(clause);
        adoptChildExpression(catchExpr);
    }

    /**
     * Get the expression whose errors are caught
     * @return the try expression
     */

    public Expression getTryExpr() {
        return tryExpr;
    }

    /**
     * Get the catch clauses, in the order they are tested
     * @return the list of catch clauses
     */

    public List<CatchClause> getCatchClauses() {
        return catchClauses;
    }

    /**
     * The cardinality is that of the try expression or of any of the catch expressions
     */

    protected int computeCardinality() {
        int card = tryExpr.getCardinality();
        for (CatchClause catchClause : catchClauses) {
            // For example, a try expression of exactly one and a catch expression that is empty
            // give zero-or-one.
            card = Cardinality.union(card, catchClause.catchExpr.getCardinality());
        }
        return card;
    }

    /**
     * The item type is the common supertype of the try expression and the catch expressions
     */

    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = tryExpr.getItemType(th);
        for (CatchClause catchClause : catchClauses) {
            type = Type.getCommonSuperType(type, catchClause.catchExpr.getItemType(th), th);
        }
        return type;
    }

    public Iterator<Expression> iterateSubExpressions() {
        // The try expression comes first, followed by the catch expressions in clause order.
        List<Expression> list = new ArrayList<Expression>(catchClauses.size() + 1);
        list.add(tryExpr);
        for (CatchClause catchClause : catchClauses) {
            list.add(catchClause.catchExpr);
        }
        return list.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (tryExpr == original) {
            tryExpr = replacement;
            found = true;
        }
        // There is no break here, so every place where the same expression object occurs is
        // replaced.
        for (CatchClause catchClause : catchClauses) {
            if (catchClause.catchExpr == original) {
                catchClause.catchExpr = replacement;
                found = true;
            }
        }
        return found;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        tryExpr = visitor.simplify(tryExpr);
        for (CatchClause catchClause : catchClauses) {
            catchClause.catchExpr = visitor.simplify(catchClause.catchExpr);
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        tryExpr = visitor.typeCheck(tryExpr, contextItemType);
        for (CatchClause catchClause : catchClauses) {
            catchClause.catchExpr = visitor.typeCheck(catchClause.catchExpr, contextItemType);
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        tryExpr = visitor.optimize(tryExpr, contextItemType);
        for (CatchClause catchClause : catchClauses) {
            catchClause.catchExpr = visitor.optimize(catchClause.catchExpr, contextItemType);
        }
        return this;
    }

    /**
     * Promotion: the whole try/catch may be promoted, but its subexpressions are not moved out of
     * it, because that would take their errors outside the try. Only the offers that rewrite an
     * expression in place are passed down.
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The whole try/catch may be moved by the offer; if it was, the result replaces this
        // expression.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        }
        // Other offers are not passed down, because they could move a subexpression out of the try
        // and so out of the reach of its catch clauses.
        if (offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES ||
                offer.action == PromotionOffer.UNORDERED ||
                offer.action == PromotionOffer.REPLACE_CURRENT) {
            tryExpr = doPromotion(tryExpr, offer);
            for (CatchClause catchClause : catchClauses) {
                catchClause.catchExpr = doPromotion(catchClause.catchExpr, offer);
            }
        }
        return this;
    }

    public boolean isUpdatingExpression() {
        // Only the try expression decides whether this expression counts as updating.
        return tryExpr.isUpdatingExpression();
    }

    public Expression copy() {
        TryCatch t2 = new TryCatch(tryExpr.copy());
        for (CatchClause catchClause : catchClauses) {
            // The name test is shared with the copy, while each catch expression is copied.
            t2.addCatchExpression(catchClause.nameTest, catchClause.catchExpr.copy());
        }
        ExpressionTool.copyLocationInfo(this, t2);
        return t2;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD | EVALUATE_METHOD;
    }

    /**
     * Evaluate as a singleton item
     */

    public Item evaluateItem(XPathContext c) throws XPathException {
        XPathContext c1 = c.newMinorContext();
        try {
            // Eager evaluation raises the error here, inside the try block. A lazy result would
            // raise it later, when the caller reads the items, outside this try.
            return SequenceTool.asItem(ExpressionTool.eagerEvaluate(tryExpr, c1));
        } catch (XPathException err) {
            // The catch clause is evaluated from the outer context c, not from c1.
            return SequenceTool.asItem(handleError(err, c));
        }
    }

    /**
     * Iterate over the result
     */

    public SequenceIterator iterate(XPathContext c) throws XPathException {
        XPathContext c1 = c.newMinorContext();
        try {
            // The value is evaluated eagerly for the same reason as in evaluateItem, and only then
            // iterated.
            return ExpressionTool.eagerEvaluate(tryExpr, c1).iterate();
        } catch (XPathException err) {
            return handleError(err, c).iterate();
        }
    }

    /**
     * Deal with an error raised by the try expression: a global error is passed on with its
     * global flag cleared; otherwise the first catch clause whose name test matches the error
     * code is evaluated, and if none matches the error is passed on.
     * @param err the error raised
     * @param c the context of the try/catch expression
     * @return the value of the catch expression
     * @throws XPathException the original error, if it is not caught
     */

    private Sequence handleError(XPathException err, XPathContext c) throws XPathException {
        if (err.isGlobalError()) {
            // A global error is never caught here. Because its flag is cleared, an enclosing
            // TryCatch tests its own clauses against it.
            err.setIsGlobalError(false);
        } else {
            for (CatchClause clause : catchClauses) {
                // The first clause whose name test matches the error code is used, and no later
                // clause is tried.
                if (clause.nameTest.matches(err.getErrorCodeQName())) {
                    XPathContextMinor c2 = c.newMinorContext();
                    // The caught error is held in the context, where the $err:* variables read it.
                    c2.setCurrentException(err);
                    // An error raised by the catch expression itself is not tested against the
                    // other clauses; it goes straight to the caller.
                    return ExpressionTool.eagerEvaluate(clause.catchExpr, c2);
                }
            }
        }
        // The reported flag is cleared so that the error is not treated as already reported as it
        // goes on.
        err.setHasBeenReported(false);
        throw err;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("try");
        tryExpr.explain(out);
        for (CatchClause clause : catchClauses) {
            out.startElement("catch");
            out.emitAttribute("err", clause.nameTest.toString());
            clause.catchExpr.explain(out);
            out.endElement();
        }
        out.endElement();
    }

    /**
     * A catch clause: the test of the error codes it catches and the expression it evaluates
     */

    public static class CatchClause {
        public QNameTest nameTest;
        public Expression catchExpr;
    }
}
