package com.welromex.xslt3.instruct;

import com.welromex.functions.map.ImmutableMap;
import com.welromex.functions.map.MapType;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;

/**
 * The compiled form of xsl:map-entry: a map with one entry. The key expression has already been
 * checked to give a single atomic value; the value is any sequence.
 */

public class MapEntryInstr extends Instruction {

    /**
     * The key must give a single atomic value; the cast in evaluateItem relies on the check made
     * at compile time.
     */
    private Expression key;
    private Expression value;

    public MapEntryInstr(Expression key, Expression value) {
        this.key = key;
        this.value = value;
        adoptChildExpression(key);
        adoptChildExpression(value);
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_MAP_ENTRY;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return MapType.ANY_MAP_TYPE;
    }

    @Override
    public int computeCardinality() {
        // Exactly one map is always produced, even when the value is the empty sequence.
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        // processLeavingTail builds the map through evaluateItem and appends it as one item, so
        // both methods give the same map.
        return EVALUATE_METHOD | PROCESS_METHOD;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        key = visitor.simplify(key);
        value = visitor.simplify(value);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        key = visitor.typeCheck(key, contextItemType);
        value = visitor.typeCheck(value, contextItemType);
        adoptChildExpression(key);
        adoptChildExpression(value);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        key = visitor.optimize(key, contextItemType);
        value = visitor.optimize(value, contextItemType);
        adoptChildExpression(key);
        adoptChildExpression(value);
        return this;
    }

    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        key = doPromotion(key, offer);
        value = doPromotion(value, offer);
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        return Arrays.asList(key, value).iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (key == original) {
            key = replacement;
            found = true;
        }
        if (value == original) {
            value = replacement;
            found = true;
        }
        return found;
    }

    @Override
    public Expression copy() {
        return new MapEntryInstr(key.copy(), value.copy());
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        // The key is evaluated before the value. The value is evaluated eagerly, so the entry
        // holds an already computed sequence instead of one still tied to this context.
        AtomicValue k = (AtomicValue) key.evaluateItem(context);
        // A fresh map is created on every evaluation, so each evaluation yields its own
        // single-entry map.
        ImmutableMap map = new ImmutableMap();
        map.inSituPut(k, ExpressionTool.eagerEvaluate(value, context), context);
        return map;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The whole map goes to the current receiver as a single item.
        context.getReceiver().append(evaluateItem(context), getLocationId(), NodeInfo.ALL_NAMESPACES);
        return null;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("mapEntry");
        key.explain(out);
        value.explain(out);
        out.endElement();
    }
}
