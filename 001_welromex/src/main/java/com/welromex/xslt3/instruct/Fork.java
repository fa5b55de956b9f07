package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The compiled form of xsl:fork. Each child is one branch (one xsl:sequence of the fork, or its one
 * xsl:for-each-group). Over an ordinary tree the branches are evaluated one after another and their
 * results are concatenated, as in a sequence constructor; over a streamed document each branch gets
 * its own watch on the one pass of the input. The branches are therefore kept apart: simplification
 * works inside each branch but never merges or drops branches.
 */

public class Fork extends Block {

    /**
     * Create an xsl:fork instruction
     * @param branches the compiled branches: the xsl:sequence children, or the one xsl:for-each-group
     */

    public Fork(Expression[] branches) {
        // Each branch becomes one child, and the order given here is the order in which results
        // are concatenated over an ordinary tree.
        setChildren(branches);
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_FORK;
    }

    @Override
    public String getExpressionName() {
        return "fork";
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Only the branches are simplified and the fork itself is returned unchanged, so the
        // number and order of branches stay as compiled even when a branch becomes empty.
        Expression[] children = getChildren();
        for (int c = 0; c < children.length; c++) {
            children[c] = visitor.simplify(children[c]);
            // Re-adopting a branch that simplification replaced keeps its parent link and location
            // pointing at this fork.
            adoptChildExpression(children[c]);
        }
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        Expression[] children = getChildren();
        for (int c = 0; c < children.length; c++) {
            children[c] = visitor.optimize(children[c], contextItemType);
            adoptChildExpression(children[c]);
        }
        return this;
    }

    @Override
    public Expression copy() {
        Expression[] children = getChildren();
        Expression[] c2 = new Expression[children.length];
        for (int c = 0; c < children.length; c++) {
            c2[c] = children[c].copy();
        }
        // Each branch is copied deeply. The location id is set here because the constructor only
        // sets the children.
        Fork f = new Fork(c2);
        f.setLocationId(getLocationId());
        return f;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("fork");
        for (Expression child : getChildren()) {
            child.explain(out);
        }
        out.endElement();
    }
}
