package com.welromex.expr;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.SwitchExpressionCompiler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * This class implements the XQuery "switch" expression which is a switch/case expression.
 * In this case the condition is a single value expression, and each case must be a single
 * atomic value. The whole construct thus works rather like the Java dictionary. The comparison
 * key of the subject value is looked up in a Map whose keys are the comparison keys of the
 * case values. Each entry in the Map consists of an expression for the corresponding
 * action to be taken. The evaluation of the switch expression then simply consists of looking up the
 * subject value in this Map.
 */

public class SwitchExpression extends Expression {

    /**
     * Evaluated once per evaluation. The result must be a single atomic value or empty.
     */
    private Expression subject;
    /**
     * Keys are the XPath comparables of the case values. Lookups work only if the subject's
     * comparable is computed with the same arguments (false, collation).
     */
    private Map<Object, Expression> map;
    private Expression defaultAction;
    private StringCollator collation;

    /**
     * Create a SwitchExpression
     * @param subject the expression being switched; evaluation of this expression must yield
     * an atomic value or an empty sequence, which is matched against the keys.
     * @param map a Map used to look up the case to be executed. The keys of this Map are the
     * comparable values of the case values, as returned by A.getXPathComparable(false, collation, context)
     * for an atomic value A.
     * @param defaultAction the expression used when no key matches. Not null.
     * @param collation the collation used for comparing the subject value and keys
     */

    public SwitchExpression(Expression subject, Map<Object, Expression> map, Expression defaultAction, StringCollator collation) {
        this.subject = subject;
        this.map = map;
        this.defaultAction = defaultAction;
        this.collation = collation;
    }

    /**
     * Get subject expression
     * @return the subject of the switch expression
     */

    public Expression getSubjectExpression() {
        return subject;
    }

    /**
     * Get the switch map
     * @return the map used to evaluate the switch expression
     */

    public Map<Object, Expression> getCaseMap() {
        return map;
    }

    /**
     * Get the "otherwise" expression
     * @return the expression that is evaluated when the subject does not match any of the given cases
     */

    public Expression getOtherwiseExpression() {
        return defaultAction;
    }

    /**
     * Get the supplied collator for comparing strings
     * @return the supplied collation
     */

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Compute static properties. The cardinality of the case expressions and the default action must be computed
     * @return the cardinality
     */

    protected int computeCardinality() {
        // The union starts from the default action's cardinality and widens with each case. It
        // stops early once it reaches zero-or-more, because the union cannot get any wider.
        int card = defaultAction.getCardinality();
        Iterator actions = map.values().iterator();
        while (actions.hasNext()) {
            Expression action = (Expression) actions.next();
            card = Cardinality.union(card, action.getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        subject = visitor.typeCheck(subject, contextItemType);
        defaultAction = visitor.typeCheck(defaultAction, contextItemType);
        // Calling put with a key that already exists replaces that case's action without adding an
        // entry.
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            Object key = e.getKey();
            Expression action = e.getValue();
            map.put(key, visitor.typeCheck(action, contextItemType));
        }
        return this;
    }

    public Expression copy() {
        // Case actions and the subject and default expressions are deep-copied. Keys and the
        // collation are shared with this expression.
        HashMap<Object, Expression> copied = new HashMap<Object, Expression>(map.size());
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            Object key = e.getKey();
            Expression action = e.getValue();
            copied.put(key, action.copy());
        }
        return new SwitchExpression(subject.copy(), copied, defaultAction.copy(), collation);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("switch");
        out.startSubsidiaryElement("value");
        subject.explain(out);
        out.endSubsidiaryElement();
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            Object key = e.getKey();
            Expression action = e.getValue();
            out.startSubsidiaryElement("case");
            out.emitAttribute("value", key.toString());
            action.explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

    /**
     * Get the item type: the common supertype of the item types of the default action
     * and all the case actions.
     *
     * @param th the type hierarchy cache for the configuration
     * @return the item type of the result
     */

    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = defaultAction.getItemType(th);
        Iterator actions = map.values().iterator();
        while (actions.hasNext()) {
            Expression action = (Expression) actions.next();
            type = Type.getCommonSuperType(type, action.getItemType(th), th);
        }
        return type;
    }

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The subject is always offered the promotion. Case and default actions are offered it
        // only for the three offer actions listed.
        subject = subject.promote(offer, parent);
        if (offer.action == 13 ||
                offer.action == 12 || offer.action == 14) {
            for (Map.Entry<Object, Expression> e : map.entrySet()) {
                Object key = e.getKey();
                Expression action = e.getValue();
                Expression promoted = action.promote(offer, parent);
                if (promoted != action) {
                    map.put(key, promoted);
                }
            }
            defaultAction = defaultAction.promote(offer, parent);
        }
        return this;
    }

    /**
     * Replace the case actions by simpler expressions that deliver the results without regard
     * to order.
     *
     * @param retainAllNodes set to true if the result must contain the same nodes as the original
     */

    public Expression unordered(boolean retainAllNodes) throws XPathException {
        for (Map.Entry<Object, Expression> entry : map.entrySet()) {
            Expression newExpr = entry.getValue().unordered(retainAllNodes);
            if (newExpr != entry.getValue()) {
                entry.setValue(newExpr);
            }
        }
        return this;
    }

    /**
     * Return the value of the expression by looking up the subject value in the case map
     *
     * @param context the dynamic context
     * @return the value of the expression as an Item (or null if the value is an empty sequence
     * @throws net.sf.saxon.trans.XPathException if a dynamic error or type error occurs
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // An empty subject selects the default action; it is never looked up in the map.
        AtomicValue subjectValue = (AtomicValue) subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.evaluateItem(context);
        }
        // Computed the same way as the map keys were built. A subject whose comparable equals no
        // key falls through to the default action.
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            return defaultAction.evaluateItem(context);
        } else {
            return action.evaluateItem(context);
        }
    }

    /**
     * Iterator over the operands
     *
     * @return an iterator (starting with the subject operand)
     */

    public Iterator<Expression> iterateSubExpressions() {
        // Order is subject, then default, then the case actions in map iteration order.
        Iterator[] array = new Iterator[3];
        array[0] = new MonoIterator(subject);
        array[1] = new MonoIterator(defaultAction);
        array[2] = map.values().iterator();
        return new MultiIterator(array);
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
        if (subject == original) {
            subject = replacement;
            found = true;
        }
        if (defaultAction == original) {
            defaultAction = replacement;
            found = true;
        }
        // Every case holding this exact expression object is replaced, so the same object used in
        // several places is replaced everywhere.
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            Object key = e.getKey();
            Expression action = e.getValue();
            if (action == original) {
                map.put(key, replacement);
                found = true;
            }
        }
        return found;
    }

    /**
     * Return an iteration over the result sequence.
     *
     * @param context the dynamic evaluation context
     * @return an iterator over the result of the selected action
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Same dispatch as evaluateItem: empty subject or unmatched key uses the default action.
        AtomicValue subjectValue = (AtomicValue) subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.iterate(context);
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            return defaultAction.iterate(context);
        } else {
            return action.iterate(context);
        }
    }

    /**
     * Same dispatch as evaluateItem, but the chosen action writes its result through process().
     */
    public void process(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) subject.evaluateItem(context);
        if (subjectValue == null) {
            defaultAction.process(context);
            return;
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            defaultAction.process(context);
        } else {
            action.process(context);
        }
    }

    public ExpressionCompiler getExpressionCompiler() {
        return new SwitchExpressionCompiler();
    }
}
