package com.welromex.expr.flwor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.ExpressionProcessor;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.flwor.TupleExpression;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * The XQuery 3.0 "group by" clause of a FLWOR expression. The tuples that reach the clause are
 * partitioned by the values of the grouping variables; one tuple leaves the clause for each group,
 * in order of the first appearance of the group. In that tuple each grouping variable is bound to
 * the (atomized) key of the group, and every other variable that was in scope is bound to the
 * concatenation of its values in the tuples of the group.
 *
 * <p>The clause reads the incoming values through two tuple expressions (references to the
 * variables bound before the clause) and binds new variables of the same names for the clauses
 * that follow.</p>
 */

public class GroupByClause extends Clause {

    private TupleExpression groupingTupleExpression;
    private LocalVariableBinding[] groupingBindings;
    private StringCollator[] collations;
    private TupleExpression retainedTupleExpression;
    private LocalVariableBinding[] retainedBindings;

    /**
     * Create a group by clause
     * @param groupingTupleExpression references to the variables, bound before this clause, whose
     * values are the grouping keys
     * @param groupingBindings the grouping variables bound by this clause, one for each member of
     * groupingTupleExpression
     * @param collations the collation used to compare each grouping key
     * @param retainedTupleExpression references to the other variables bound before this clause
     * @param retainedBindings the variables bound by this clause to the values of the retained
     * variables concatenated over each group, one for each member of retainedTupleExpression
     */

    public GroupByClause(TupleExpression groupingTupleExpression, LocalVariableBinding[] groupingBindings,
                         StringCollator[] collations,
                         TupleExpression retainedTupleExpression, LocalVariableBinding[] retainedBindings) {
        this.groupingTupleExpression = groupingTupleExpression;
        this.groupingBindings = groupingBindings;
        this.collations = collations;
        this.retainedTupleExpression = retainedTupleExpression;
        this.retainedBindings = retainedBindings;
    }

    public int getClauseKey() {
        return GROUPBYCLAUSE;
    }

    public GroupByClause copy() {
        LocalVariableBinding[] g2 = new LocalVariableBinding[groupingBindings.length];
        for (int i = 0; i < g2.length; i++) {
            g2[i] = groupingBindings[i].copy();
        }
        LocalVariableBinding[] r2 = new LocalVariableBinding[retainedBindings.length];
        for (int i = 0; i < r2.length; i++) {
            r2[i] = retainedBindings[i].copy();
        }
        // The collations array is shared with the copy, not duplicated.
        GroupByClause c2 = new GroupByClause((TupleExpression) groupingTupleExpression.copy(), g2, collations,
                (TupleExpression) retainedTupleExpression.copy(), r2);
        c2.setLocationId(getLocationId());
        return c2;
    }

    /**
     * The variables bound by the clause: the grouping variables, then the retained variables
     */

    public LocalVariableBinding[] getRangeVariables() {
        // Grouping variables come first, then retained variables, in the order of their arrays.
        LocalVariableBinding[] all = new LocalVariableBinding[groupingBindings.length + retainedBindings.length];
        System.arraycopy(groupingBindings, 0, all, 0, groupingBindings.length);
        System.arraycopy(retainedBindings, 0, all, groupingBindings.length, retainedBindings.length);
        return all;
    }

    /**
     * A variable read by this clause must stay a variable: the references in the tuple
     * expressions cannot be replaced by the expression bound to the variable
     */

    public boolean containsNonInlineableVariableReference(Binding binding) {
        // Bindings are compared by identity.
        for (LocalVariableReference ref : groupingTupleExpression.getSlots()) {
            if (ref.getBinding() == binding) {
                return true;
            }
        }
        for (LocalVariableReference ref : retainedTupleExpression.getSlots()) {
            if (ref.getBinding() == binding) {
                return true;
            }
        }
        return false;
    }

    public void processSubExpressions(ExpressionProcessor processor) throws XPathException {
        groupingTupleExpression = (TupleExpression) processor.processExpression(groupingTupleExpression);
        retainedTupleExpression = (TupleExpression) processor.processExpression(retainedTupleExpression);
    }

    public TuplePull getPullStream(TuplePull base, XPathContext context) {
        return new GroupByClausePull(base, this);
    }

    public TuplePush getPushStream(TuplePush destination, XPathContext context) {
        return new GroupByClausePush(destination, this);
    }

    /**
     * Add the current tuple to the group that its grouping keys select, creating the group if
     * this is the first tuple with these keys
     * @param groups the groups found so far, in order of first appearance, indexed by their keys
     * @param context the dynamic context holding the current tuple
     * @throws XPathException if a grouping variable holds more than one atomic value (XPTY0004)
     */

    private void addToGroups(Map<List<Object>, Group> groups, XPathContext context) throws XPathException {
        // There is one member for each grouping variable, in the same order as groupingBindings
        // and collations.
        Sequence[] keyValues = groupingTupleExpression.evaluateItem(context).getMembers();
        AtomicValue[] keys = new AtomicValue[keyValues.length];
        List<Object> comparisonKey = new ArrayList<Object>(keyValues.length);
        for (int i = 0; i < keyValues.length; i++) {
            SequenceIterator iter = Atomizer.getAtomizingIterator(keyValues[i].iterate(), false);
            AtomicValue key = (AtomicValue) iter.next();
            // The second item is read only when there is a first one, so an empty key gives null
            // and is not an error.
            if (key != null && iter.next() != null) {
                throw new XPathException("The value of the grouping variable $" +
                        groupingBindings[i].getVariableQName().getDisplayName() +
                        " is a sequence of more than one atomic value", "XPTY0004");
            }
            // An untyped key is turned into a string before both the comparison and the binding,
            // so the grouping variable is bound to a string.
            if (key != null && key.getPrimitiveType() == BuiltInAtomicType.UNTYPED_ATOMIC) {
                key = new StringValue(key.getStringValue());
            }
            // The keys bound for a group are those of its first tuple.
            keys[i] = key;
            // An empty key forms its own group; values of types that cannot be compared (such as a
            // string and a number) give different comparison keys, so they never share a group.
            comparisonKey.add(key == null ? EmptySequence.getInstance() :
                    key.getXPathComparable(false, collations[i], context));
        }
        // A list key matches when its members are equal one by one, so the comparison values must
        // provide equals and hashCode.
        Group group = groups.get(comparisonKey);
        if (group == null) {
            group = new Group(keys, retainedBindings.length);
            // The map is a LinkedHashMap in both modes, so the groups come out in order of first
            // appearance.
            groups.put(comparisonKey, group);
        }
        Sequence[] retained = retainedTupleExpression.evaluateItem(context).getMembers();
        for (int i = 0; i < retained.length; i++) {
            // Values are appended in tuple order; an empty value adds nothing. For example, $x = 1
            // and then $x = (2, 3) in one group give (1, 2, 3).
            SequenceIterator iter = retained[i].iterate();
            Item item;
            while ((item = iter.next()) != null) {
                group.members[i].add(item);
            }
        }
    }

    /**
     * Bind the variables of this clause for one group
     * @param group the group
     * @param context the dynamic context whose stack frame receives the values
     */

    private void bindGroup(Group group, XPathContext context) {
        for (int i = 0; i < groupingBindings.length; i++) {
            context.setLocalVariable(groupingBindings[i].getLocalSlotNumber(),
                    group.keys[i] == null ? EmptySequence.getInstance() : group.keys[i]);
        }
        for (int i = 0; i < retainedBindings.length; i++) {
            context.setLocalVariable(retainedBindings[i].getLocalSlotNumber(),
                    SequenceExtent.makeSequenceExtent(group.members[i]));
        }
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("group-by");
        for (LocalVariableBinding b : groupingBindings) {
            out.startElement("by");
            out.emitAttribute("var", b.getVariableQName().getDisplayName());
            out.emitAttribute("slot", b.getLocalSlotNumber() + "");
            out.endElement();
        }
        out.endElement();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("group by ");
        for (int i = 0; i < groupingBindings.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append('$').append(groupingBindings[i].getVariableQName().getDisplayName());
        }
        return sb.toString();
    }

    /**
     * One group: its keys, and the items of each retained variable gathered from its tuples
     */

    private static class Group {
        AtomicValue[] keys;
        List<Item>[] members;

        Group(AtomicValue[] keys, int retained) {
            this.keys = keys;
            // An array of a generic type cannot be created directly, so a raw array is created and
            // cast.
            members = (List<Item>[]) new List[retained];
            for (int i = 0; i < retained; i++) {
                members[i] = new ArrayList<Item>();
            }
        }
    }

    /**
     * Pull-mode evaluation: reads all the incoming tuples at the first request, then delivers
     * one tuple per group
     */

    private static class GroupByClausePull extends TuplePull {
        private TuplePull base;
        private GroupByClause clause;
        private Iterator<Group> groups;

        GroupByClausePull(TuplePull base, GroupByClause clause) {
            this.base = base;
            this.clause = clause;
        }

        public boolean nextTuple(XPathContext context) throws XPathException {
            // A null value means the input has not been read yet. The first call consumes every
            // incoming tuple; later calls only step through the groups.
            if (groups == null) {
                Map<List<Object>, Group> map = new LinkedHashMap<List<Object>, Group>();
                while (base.nextTuple(context)) {
                    clause.addToGroups(map, context);
                }
                groups = map.values().iterator();
            }
            if (groups.hasNext()) {
                // The group's values are bound into the caller's context and replace the values of
                // the last incoming tuple.
                clause.bindGroup(groups.next(), context);
                return true;
            } else {
                return false;
            }
        }

        public void close() {
            base.close();
        }
    }

    /**
     * Push-mode evaluation: gathers the tuples as they arrive, and passes on one tuple per group
     * when the stream is closed
     */

    private static class GroupByClausePush extends TuplePush {
        private TuplePush destination;
        private GroupByClause clause;
        private Map<List<Object>, Group> map = new LinkedHashMap<List<Object>, Group>();
        private XPathContext context;

        GroupByClausePush(TuplePush destination, GroupByClause clause) {
            this.destination = destination;
            this.clause = clause;
        }

        public void processTuple(XPathContext context) throws XPathException {
            // The last context seen is kept, because the groups are emitted only at close().
            this.context = context;
            clause.addToGroups(map, context);
        }

        public void close() throws XPathException {
            // When no tuple arrived there is no context and no group is emitted, but the
            // destination is still closed.
            if (context != null) {
                for (Group group : map.values()) {
                    clause.bindGroup(group, context);
                    // Every group is bound into the same context in turn, and each is passed on
                    // before the next group overwrites the slots.
                    destination.processTuple(context);
                }
            }
            destination.close();
        }
    }
}
