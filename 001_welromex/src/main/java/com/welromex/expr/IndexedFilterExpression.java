package com.welromex.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;

/**
 * A filter expression of the form $var[use = search], where $var is bound to a value that is
 * (or is made into) an IndexedValue, "use" depends on the item being filtered and "search" does
 * not. The optimizer makes one in place of a FilterExpression when the filter is evaluated
 * repeatedly in a loop; the items are then found through the index on the use expression.
 */
public class IndexedFilterExpression extends Expression {

    private VariableReference controllingExpression;
    private ComparisonExpression filter;
    private boolean indexFirstOperand;

    /**
     * Create an indexed filter expression
     * @param controlling the variable reference whose value is filtered
     * @param filter the comparison: one operand depends on the item being filtered, the other not
     * @param indexFirstOperand true if the first operand of the comparison is the one that
     * depends on the item being filtered (the "use" expression)
     */

    public IndexedFilterExpression(VariableReference controlling, ComparisonExpression filter,
                                   boolean indexFirstOperand) {
        this.controllingExpression = controlling;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        // Only the variable and the comparison are adopted. The use and search expressions are
        // operands of the comparison, so they are reached through it.
        adoptChildExpression(controlling);
        adoptChildExpression((Expression) filter);
    }

    public VariableReference getControllingExpression() {
        return controllingExpression;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    /**
     * Get the operand of the comparison that is evaluated for each item being filtered
     * @return the use expression
     */

    public Expression getUseExpression() {
        // indexFirstOperand decides which operand is the use expression. The search expression is
        // always the other one, as in getSearchExpression.
        return filter.getOperands()[indexFirstOperand ? 0 : 1];
    }

    /**
     * Get the operand of the comparison that gives the values looked for
     * @return the search expression
     */

    public Expression getSearchExpression() {
        return filter.getOperands()[indexFirstOperand ? 1 : 0];
    }

    /**
     * Evaluate: the value of the variable is indexed (if it is not already) and the items whose
     * use value equals a search value are returned, in their original order.
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence value = controllingExpression.evaluateVariable(context);
        // An empty variable value gives an empty result without reading anything into an
        // IndexedValue.
        if (value instanceof EmptySequence) {
            return EmptyIterator.getInstance();
        }
        IndexedValue index;
        if (value instanceof IndexedValue) {
            index = (IndexedValue) value;
        } else {
            // An index built here is not stored back in the variable. Unless the variable already
            // holds an IndexedValue, each evaluation reads the value again and builds a new index.
            index = new IndexedValue(value.iterate());
        }
        // A value that turns out to hold no items also gives an empty result before any index is
        // built.
        if (index.getLength() == 0) {
            return EmptyIterator.getInstance();
        }
        // Passing false for firstOnly asks for every matching item. The comparison's own
        // untyped-conversion rule and comparer are used, so the result matches what the comparison
        // would select.
        return index.findItems(getUseExpression(), getSearchExpression().iterate(context),
                filter.convertsUntypedToOther(), false,
                filter.getAtomicComparer().provideContext(context), context);
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return controllingExpression.getItemType(th);
    }

    protected int computeCardinality() {
        // The filter may match no item, so the empty sequence is always allowed, even when the
        // variable holds exactly one item.
        return Cardinality.union(controllingExpression.getCardinality(), StaticProperty.ALLOWS_ZERO);
    }

    public int computeSpecialProperties() {
        return controllingExpression.getSpecialProperties();
    }

    /**
     * The use expression is evaluated with the filtered items as its focus, so only the focus
     * dependencies of the variable and the search expression count.
     */

    public int computeDependencies() {
        // The comparison's focus dependency comes from the use expression, which is evaluated
        // against the filtered items and is masked off. The search expression runs in the caller's
        // context, so its dependencies, including any focus dependency, are added back in full.
        return controllingExpression.getDependencies() |
                (((Expression) filter).getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS) |
                getSearchExpression().getDependencies();
    }

    public Iterator<Expression> iterateSubExpressions() {
        return Arrays.asList((Expression) controllingExpression, (Expression) filter).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        // A replacement is accepted only if it is of the same kind. Otherwise the old child stays
        // and false is returned.
        if (controllingExpression == original && replacement instanceof VariableReference) {
            controllingExpression = (VariableReference) replacement;
            found = true;
        }
        if (filter == original && replacement instanceof ComparisonExpression) {
            filter = (ComparisonExpression) replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        // indexFirstOperand is passed on so that the copy treats the same operand as the use
        // expression.
        return new IndexedFilterExpression((VariableReference) controllingExpression.copy(),
                (ComparisonExpression) ((Expression) filter).copy(), indexFirstOperand);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        controllingExpression.explain(out);
        ((Expression) filter).explain(out);
        out.endElement();
    }
}
