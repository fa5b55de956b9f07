package com.welromex.expr.ee;

import com.welromex.expr.MultiIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The general comparison made by the enterprise optimizer for an "=" comparison in which at
 * least one operand is a sequence. When both operands are sequences and the operand types are
 * known to be comparable (no run-time type check is needed), the values of the second operand
 * are put in a hash set of comparison keys, so each value of the first operand is tested once
 * instead of against every value of the second. Untyped values, and values the comparer cannot
 * key, are compared one by one as usual.
 */
public class GeneralComparisonEE extends GeneralComparison {

    /**
     * Create a general comparison
     * @param p0 the first operand
     * @param op the operator (Token.EQUALS)
     * @param p1 the second operand
     */

    public GeneralComparisonEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    /**
     * The fields set after construction are copied too, so the copy compares the same way and
     * keeps the same choice between hashing and pairwise comparison.
     */
    public Expression copy() {
        GeneralComparisonEE gc = new GeneralComparisonEE(operand0.copy(), operator, operand1.copy());
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.comparisonCardinality = comparisonCardinality;
        return gc;
    }

    protected GeneralComparison getInverseComparison() {
        // Operands are swapped and the operator inverted; the comparer and the run-time check flag
        // carry over.
        GeneralComparisonEE gc = new GeneralComparisonEE(operand1, Token.inverse(operator), operand0);
        gc.comparer = comparer;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        return gc;
    }

    /**
     * Evaluate a many-to-many comparison, by hashing when the operator is "=" and no run-time type
     * check is needed; otherwise as GeneralComparison does
     */

    public boolean evaluateManyToMany(SequenceIterator iter0, SequenceIterator iter1, XPathContext context) throws XPathException {
        // Hashing is only valid for equality with statically comparable types; every other case
        // compares pair by pair.
        if (singletonOperator != Token.FEQ || needsRuntimeCheck) {
            return super.evaluateManyToMany(iter0, iter1, context);
        }
        // The same context-bound comparer makes the keys of both operands, so equal values give
        // equal keys.
        AtomicComparer comp = comparer.provideContext(context);
        Set<Object> keys = new HashSet<Object>();
        List<AtomicValue> others = new ArrayList<AtomicValue>();   // compared one by one
        List<AtomicValue> all = new ArrayList<AtomicValue>();
        while (true) {
            // The whole second operand is read before the first is touched.
            AtomicValue v1 = (AtomicValue) iter1.next();
            if (v1 == null) {
                break;
            }
            all.add(v1);
            // Untyped values take the type of whatever they are compared with, so they have no
            // single key. NaN equals nothing, so it must not match through a key.
            if (v1 instanceof UntypedAtomicValue || (v1 instanceof NumericValue && ((NumericValue) v1).isNaN())) {
                others.add(v1);
            } else {
                try {
                    keys.add(MultiIndex.getComparisonKey(v1, comp));
                } catch (ClassCastException e) {
                    others.add(v1);
                }
            }
        }
        // An empty second operand can match nothing, so the first operand is never read.
        if (all.isEmpty()) {
            return false;
        }
        while (true) {
            AtomicValue v0 = (AtomicValue) iter0.next();
            if (v0 == null) {
                return false;
            }
            if (v0 instanceof UntypedAtomicValue) {
                // An untyped value is checked against every value, keyed ones included, because
                // the comparison casts it per value.
                for (AtomicValue v1 : all) {
                    if (compare(v0, Token.FEQ, v1, comparer, false, context)) {
                        // Stop reading the first operand as soon as a match is found.
                        iter0.close();
                        return true;
                    }
                }
                continue;
            }
            boolean keyed = false;
            try {
                if (keys.contains(MultiIndex.getComparisonKey(v0, comp))) {
                    iter0.close();
                    return true;
                }
                keyed = true;
            } catch (ClassCastException e) {
                // compare one by one below
            }
            // A miss in the key set leaves only the unkeyed values to check; a value without a key
            // must be checked against all of them.
            for (AtomicValue v1 : (keyed ? others : all)) {
                if (compare(v0, Token.FEQ, v1, comparer, false, context)) {
                    iter0.close();
                    return true;
                }
            }
        }
    }
}
