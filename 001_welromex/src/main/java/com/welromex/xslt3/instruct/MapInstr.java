package com.welromex.xslt3.instruct;

import com.welromex.functions.map.ImmutableMap;
import com.welromex.functions.map.MapItem;
import com.welromex.functions.map.MapType;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;

/**
 * The compiled form of xsl:map: its content must deliver maps (typically from xsl:map-entry
 * instructions), and the result is one map holding all their entries. Two entries with the same
 * key are an error.
 */

public class MapInstr extends Instruction {

    private Expression content;

    public MapInstr(Expression content) {
        this.content = content;
        adoptChildExpression(content);
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_MAP;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return MapType.ANY_MAP_TYPE;
    }

    @Override
    public int computeCardinality() {
        // One map is always produced; empty content gives an empty map.
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | PROCESS_METHOD;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        content = visitor.simplify(content);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        content = visitor.typeCheck(content, contextItemType);
        adoptChildExpression(content);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        content = visitor.optimize(content, contextItemType);
        adoptChildExpression(content);
        return this;
    }

    @Override
    protected void promoteInst(PromotionOffer offer) throws XPathException {
        content = doPromotion(content, offer);
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        return Collections.singletonList(content).iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (content == original) {
            content = replacement;
            return true;
        }
        return false;
    }

    @Override
    public Expression copy() {
        return new MapInstr(content.copy());
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        ImmutableMap result = new ImmutableMap();
        // Items are read in order. On a non-map item or a duplicate key the error is raised at the
        // first offending item, after the entries of earlier maps have already been added.
        SequenceIterator iter = content.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            // Any item that is not a map, whether a node or an atomic value, is the type error
            // XPTY0004.
            if (!(item instanceof MapItem)) {
                XPathException err = new XPathException("The content of xsl:map must be a sequence of maps", "XPTY0004");
                err.setXPathContext(context);
                err.setLocator(this);
                throw err;
            }
            MapItem map = (MapItem) item;
            UnfailingIterator<? extends AtomicValue> keys = map.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                // A key already added from an earlier map raises XTDE3365 rather than overwriting.
                // For example, two map-entry children that both have key "a" fail on the second
                // one. Keys are compared as result.get compares them.
                if (result.get(key, context) != null) {
                    XPathException err = new XPathException("Duplicate key in xsl:map: " + key.getStringValue(), "XTDE3365");
                    err.setXPathContext(context);
                    err.setLocator(this);
                    throw err;
                }
                // The value for this key is copied from the source map into the result.
                result.inSituPut(key, map.get(key, context), context);
            }
        }
        return result;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // The whole map goes to the current receiver as a single item, built by evaluateItem.
        context.getReceiver().append(evaluateItem(context), getLocationId(), NodeInfo.ALL_NAMESPACES);
        return null;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("map");
        content.explain(out);
        out.endElement();
    }
}
