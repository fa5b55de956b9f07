/*
 * Evaluates a general comparison in which one operand arrives item by item and the other operand
 * is pulled in full, the first time an item arrives. The pulled values are held as comparable keys
 * in a hash set, and each pushed item is tested against them. The first success emits true and
 * sets done, after which further items are ignored. If close arrives without a success it emits
 * false, so exactly one boolean reaches the result for each open/close cycle.
 */
package com.welromex.stream.feed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * A <tt>GeneralComparisonFeed</tt> evaluates a general comparison in which one operand is pushed
 * item by item and the other operand is evaluated in full
 */
public class GeneralComparisonFeed extends ItemFeed {

    private StringCollator collator;
    private HashSet<Object> lookup = null;
    /**
     * The operator as seen from the pushed item, so that each test reads as pushed item, operator,
     * pulled value.
     */
    int operator;
    boolean done = false;
    private Expression pullOperand;

    public GeneralComparisonFeed(Expression expr, int pushedArg, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        collator = ((GeneralComparison) getExpression()).getAtomicComparer().getCollator();
        operator = ((GeneralComparison) getExpression()).getSingletonOperator();
        // When the pushed operand is the second one, the operator is inverted so the test can keep
        // that order; for example, A < B with B pushed becomes B > A.
        if (pushedArg == 1) {
            operator = Token.inverse(operator);
        }
        // 1 - pushedArg picks the other operand: pushing operand 0 pulls operand 1, and the
        // reverse.
        pullOperand = ((GeneralComparison) getExpression()).getOperands()[1 - pushedArg];
    }

    public void open() throws XPathException {
        getResult().open();
        done = false;
        lookup = null;
    }

    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            // Equality and inequality only need keys that compare equal, so unordered comparables
            // are requested; the other operators need keys that compareTo can order.
            boolean ordered = !(operator == Token.FEQ || operator == Token.FNE);
            AtomicValue next = (AtomicValue) item;
            Object itemKey = next.getXPathComparable(ordered, collator, context);
            // The pulled operand is evaluated once per open, on the first item; an empty pushed
            // operand never evaluates it.
            if (lookup == null) {
                lookup = new HashSet<Object>(40);
                SequenceIterator comparand = pullOperand.iterate(context);
                AtomicValue val;
                while ((val = (AtomicValue) comparand.next()) != null) {
                    lookup.add(val.getXPathComparable(ordered, collator, context));
                }
            }

            if (operator == Token.FEQ) {
                if (lookup.contains(itemKey)) {
                    done = true;
                    getResult().append(BooleanValue.TRUE);
                    lookup = null;
                }

            } else if (operator == Token.FNE) {
                // true if the other operand holds at least one value different from this item
                if (!lookup.isEmpty() && (lookup.size() > 1 || !lookup.contains(itemKey))) {
                    // For example, pulled values {1, 2} succeed for any pushed item because the
                    // set holds two keys, pulled {3} succeeds for any item except 3, and an empty
                    // pulled operand never succeeds.
                    done = true;
                    getResult().append(BooleanValue.TRUE);
                    lookup = null;
                }

            } else {
                // Each pulled key is tried in turn until one satisfies the operator; for example,
                // pushed 5 with > against {7, 3} succeeds on 3.
                Iterator<Object> iter = lookup.iterator();
                while (iter.hasNext()) {
                    Comparable lookupKey = (Comparable) iter.next();
                    int comparison = ((Comparable) itemKey).compareTo(lookupKey);
                    boolean result;
                    switch (operator) {
                        case Token.FGT:
                            result = comparison > 0;
                            break;
                        case Token.FLT:
                            result = comparison < 0;
                            break;
                        case Token.FGE:
                            result = comparison >= 0;
                            break;
                        case Token.FLE:
                            result = comparison <= 0;
                            break;
                        default:
                            result = false;
                    }
                    if (result) {
                        done = true;
                        getResult().append(BooleanValue.TRUE);
                        lookup = null;
                        break;
                    }
                }
            }
        }
    }

    public void close() throws XPathException {
        // Reaching close without a success means no pair satisfied the comparison, which includes
        // the case where the pushed operand was empty.
        if (!done) {
            getResult().append(BooleanValue.FALSE);
            lookup = null;
        }
        super.close();
    }
}
