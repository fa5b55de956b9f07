package com.welromex.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;

/**
 * A test whether some item of an indexed variable has a value (of the use expression) equal to
 * one of the values of a lookup expression: the general comparison "$var/use = lookup" made
 * through the index of the variable's value. The variable must be bound by a let expression or
 * a function parameter; its value is indexed when it is first tested and kept in its slot.
 */
public class IndexedLookupExpression extends Expression {

    private VariableReference baseExpression;
    private Expression useExpression;
    private Expression lookup;
    private AtomicComparer comparer;

    /**
     * Create an indexed lookup
     * @param base the variable whose value is indexed
     * @param use the expression evaluated for each item of the variable's value to give its keys
     * @param lookup the expression giving the values looked for
     * @param comparer the comparer of the comparison
     */

    public IndexedLookupExpression(VariableReference base, Expression use, Expression lookup, AtomicComparer comparer) {
        this.baseExpression = base;
        this.useExpression = use;
        this.lookup = lookup;
        this.comparer = comparer;
        // The use expression is not adopted, and it is not returned by iterateSubExpressions. It
        // is evaluated only with the items of the variable's value as context.
        adoptChildExpression(base);
        adoptChildExpression(lookup);
    }

    public VariableReference getBaseExpression() {
        return baseExpression;
    }

    public Expression getUseExpression() {
        return useExpression;
    }

    public Expression getLookup() {
        return lookup;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Binding binding = baseExpression.getBinding();
        // The value is taken from the binding, so that an index stored earlier in the binding's
        // slot is found again.
        Sequence value = binding.evaluateVariable(context);
        IndexedValue index;
        if (value instanceof IndexedValue) {
            index = (IndexedValue) value;
        } else {
            index = new IndexedValue(value.iterate());
            // Only let expressions and function parameters are known here to have a local slot.
            // For them, later evaluations in the same frame find the IndexedValue and skip
            // indexing. Other bindings re-index on every evaluation.
            if (binding instanceof LetExpression || binding instanceof UserFunctionParameter) {
                // keep the index for the next evaluation in the same scope
                context.setLocalVariable(binding.getLocalSlotNumber(), index);
            }
        }
        // The first true means general-comparison rules, where untyped values take the type of the
        // other operand. The second asks for at most one item, so a non-null first item means a
        // match exists.
        return index.findItems(useExpression, lookup.iterate(context), true, true,
                comparer.provideContext(context), context).next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator<Expression> iterateSubExpressions() {
        return Arrays.asList((Expression) baseExpression, lookup).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (baseExpression == original && replacement instanceof VariableReference) {
            baseExpression = (VariableReference) replacement;
            found = true;
        }
        // Unlike the base, which must stay a VariableReference, the lookup accepts any replacement
        // expression.
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        // The comparer is shared by the copy, not duplicated.
        return new IndexedLookupExpression((VariableReference) baseExpression.copy(), useExpression.copy(),
                lookup.copy(), comparer);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedLookup");
        baseExpression.explain(out);
        useExpression.explain(out);
        lookup.explain(out);
        out.endElement();
    }
}
