package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The compiled form of xsl:next-iteration. Each with-param carries the slot number of the xsl:param
 * of the enclosing xsl:iterate that it sets. All the new values are computed while the parameters
 * still hold their old values; only then are the slots overwritten. The loop itself then moves on to
 * the next item.
 */

public class NextIteration extends Instruction {

    /**
     * Never null; an instruction without parameters holds the empty array.
     */
    private WithParam[] actualParams;

    public NextIteration() {
        actualParams = WithParam.EMPTY_ARRAY;
    }

    /**
     * Set the parameters for the next iteration
     * @param actualParams the with-param values, each with the slot number of its loop parameter
     */

    public void setParameters(WithParam[] actualParams) {
        this.actualParams = actualParams;
    }

    public WithParam[] getParameters() {
        return actualParams;
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_NEXT_ITERATION;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        // The instruction yields no items, so its item type is the error type and its cardinality
        // is empty.
        return ErrorType.getInstance();
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * Setting the loop parameters is a side effect: no rewrite may move the instruction.
     */
    @Override
    public int computeDependencies() {
        int d = StaticProperty.HAS_SIDE_EFFECTS;
        // The dependencies of every with-param value are added, because they are evaluated in the
        // current context.
        for (WithParam wp : actualParams) {
            d |= wp.getSelectExpression().getDependencies();
        }
        return d;
    }

    @Override
    public int computeSpecialProperties() {
        return 0;
    }

    @Override
    public boolean createsNewNodes() {
        return false;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        WithParam.simplify(actualParams, visitor);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        WithParam.typeCheck(actualParams, visitor, contextItemType);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        WithParam.optimize(visitor, actualParams, contextItemType);
        return this;
    }

    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        WithParam.promoteParams(this, actualParams, offer);
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        List<Expression> list = new ArrayList<Expression>(actualParams.length);
        WithParam.gatherXPathExpressions(actualParams, list);
        return list.iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        return WithParam.replaceXPathExpression(actualParams, original, replacement);
    }

    @Override
    public Expression copy() {
        NextIteration n = new NextIteration();
        // The with-params are copied, so the copy shares no expression with this instruction.
        n.setParameters(WithParam.copy(actualParams));
        return n;
    }

    /**
     * The values are evaluated eagerly: a lazy value would read the parameters after they have
     * been overwritten.
     */
    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Every value is computed before any slot is written. Example: for a swap, with a select
        // $b and b select $a, both values read the old parameters; assigning inside one loop would
        // give both the old value of $b.
        Sequence[] values = new Sequence[actualParams.length];
        for (int i = 0; i < actualParams.length; i++) {
            values[i] = ExpressionTool.eagerEvaluate(actualParams[i].getSelectExpression(), context);
        }
        for (int i = 0; i < actualParams.length; i++) {
            // The slot is taken from the with-param and written in the local frame of context.
            context.setLocalVariable(actualParams[i].getSlotNumber(), values[i]);
        }
        // No tail call; the enclosing xsl:iterate moves on to its next item.
        return null;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("nextIteration");
        WithParam.explainParameters(actualParams, out);
        out.endElement();
    }
}
