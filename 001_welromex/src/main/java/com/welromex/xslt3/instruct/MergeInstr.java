package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;

/**
 * The compiled form of xsl:merge. The items of all the merge sources are brought into one sequence
 * ordered by their merge keys; items from different sources with equal keys are kept in source
 * order, and items of one source keep their order. Each run of items with equal keys is a merge
 * group, for which the merge action is evaluated: within it the group is the current group
 * (current-group()) and its key the current grouping key (current-grouping-key()); the context item
 * is the first item of the group.
 */

public class MergeInstr extends Instruction {

    /**
     * One xsl:merge-source: the items are those of select, evaluated once, or once for each item of
     * forEach with that item as the context item.
     */
    public static class MergeSource {
        public String name;
        public Expression forEach;
        public Expression select;
        public SortKeyDefinition[] keys;
        public boolean sortBeforeMerge;

        public MergeSource(String name, Expression forEach, Expression select, SortKeyDefinition[] keys, boolean sortBeforeMerge) {
            this.name = name;
            this.forEach = forEach;
            this.select = select;
            this.keys = keys;
            this.sortBeforeMerge = sortBeforeMerge;
        }

        /**
         * Copies every key definition and expression, so the copy shares no expression with this
         * source. A null forEach stays null.
         */
        MergeSource copy() {
            SortKeyDefinition[] k2 = new SortKeyDefinition[keys.length];
            for (int i = 0; i < keys.length; i++) {
                k2[i] = keys[i].copy();
            }
            return new MergeSource(name, forEach == null ? null : forEach.copy(), select.copy(), k2, sortBeforeMerge);
        }
    }

    /**
     * Must hold at least one source: getMergedItemType and processLeavingTail read sources[0]
     * without a check.
     */
    private MergeSource[] sources;
    private Expression action;

    public MergeInstr(MergeSource[] sources, Expression action) {
        this.sources = sources;
        this.action = action;
        for (MergeSource s : sources) {
            adoptChildExpression(s.select);
            if (s.forEach != null) {
                adoptChildExpression(s.forEach);
            }
        }
        adoptChildExpression(action);
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_MERGE;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return action.getItemType(th);
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    public boolean createsNewNodes() {
        return (action.getSpecialProperties() & StaticProperty.NON_CREATIVE) == 0;
    }

    @Override
    public int computeDependencies() {
        // The instruction supplies the focus and the current group to the action, so the action's
        // dependencies on them are dropped. With forEach, select gets its focus from the anchor
        // item, so only its focus dependency is dropped; forEach keeps all of its own.
        int d = action.getDependencies() & ~(StaticProperty.DEPENDS_ON_FOCUS | StaticProperty.DEPENDS_ON_CURRENT_GROUP);
        for (MergeSource s : sources) {
            if (s.forEach != null) {
                d |= s.forEach.getDependencies();
                d |= s.select.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS;
            } else {
                d |= s.select.getDependencies();
            }
        }
        return d;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        for (MergeSource s : sources) {
            s.select = visitor.simplify(s.select);
            if (s.forEach != null) {
                s.forEach = visitor.simplify(s.forEach);
            }
        }
        action = visitor.simplify(action);
        return this;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        for (MergeSource s : sources) {
            if (s.forEach != null) {
                s.forEach = visitor.typeCheck(s.forEach, contextItemType);
                // select is checked with the item type of forEach as its context item type,
                // because each anchor becomes select's context item.
                s.select = visitor.typeCheck(s.select, new ExpressionVisitor.ContextItemType(s.forEach.getItemType(th), false));
            } else {
                s.select = visitor.typeCheck(s.select, contextItemType);
            }
            // typeCheck may return a new expression, so the result is adopted again.
            adoptChildExpression(s.select);
        }
        // The context item of the action is the first item of a group, and that item can come from
        // any source. The action is therefore checked against the common supertype of all the
        // select types.
        action = visitor.typeCheck(action, new ExpressionVisitor.ContextItemType(getMergedItemType(th), false));
        adoptChildExpression(action);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        for (MergeSource s : sources) {
            if (s.forEach != null) {
                s.forEach = visitor.optimize(s.forEach, contextItemType);
                s.select = visitor.optimize(s.select, new ExpressionVisitor.ContextItemType(s.forEach.getItemType(th), false));
            } else {
                s.select = visitor.optimize(s.select, contextItemType);
            }
            adoptChildExpression(s.select);
        }
        action = visitor.optimize(action, new ExpressionVisitor.ContextItemType(getMergedItemType(th), false));
        adoptChildExpression(action);
        return this;
    }

    private ItemType getMergedItemType(TypeHierarchy th) {
        // Only the select types count here; the type of forEach does not.
        ItemType t = sources[0].select.getItemType(th);
        for (int i = 1; i < sources.length; i++) {
            t = Type.getCommonSuperType(t, sources[i].select.getItemType(th), th);
        }
        return t;
    }

    @Override
    public Iterator<Expression> iterateSubExpressions() {
        // Order is forEach, select and the keys of each source, then the action.
        // replaceSubExpression must accept every expression listed here.
        List<Expression> list = new ArrayList<Expression>();
        for (MergeSource s : sources) {
            if (s.forEach != null) {
                list.add(s.forEach);
            }
            list.add(s.select);
            for (SortKeyDefinition k : s.keys) {
                list.add(k.getSortKey());
            }
        }
        list.add(action);
        return list.iterator();
    }

    /**
     * The merge sources are evaluated with the focus of the instruction (the select expression with
     * the for-each-item anchor instead, if there is one); the keys are evaluated for each item of a
     * source, and the action once for each merge group.
     */
    @Override
    public Iterator<SubExpressionInfo> iterateSubExpressionInfo() {
        List<SubExpressionInfo> list = new ArrayList<SubExpressionInfo>();
        for (MergeSource s : sources) {
            if (s.forEach != null) {
                list.add(new SubExpressionInfo(s.forEach, true, false, INSPECTION_CONTEXT));
                list.add(new SubExpressionInfo(s.select, false, true, INSPECTION_CONTEXT));
            } else {
                list.add(new SubExpressionInfo(s.select, true, false, INSPECTION_CONTEXT));
            }
            for (SortKeyDefinition k : s.keys) {
                list.add(new SubExpressionInfo(k.getSortKey(), false, true, NODE_VALUE_CONTEXT));
            }
        }
        list.add(new SubExpressionInfo(action, false, true, INHERITED_CONTEXT));
        return list.iterator();
    }

    @Override
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Matches by identity and replaces every match. Returns true if at least one expression
        // was replaced.
        boolean found = false;
        for (MergeSource s : sources) {
            if (s.forEach == original) {
                s.forEach = replacement;
                found = true;
            }
            if (s.select == original) {
                s.select = replacement;
                found = true;
            }
            for (SortKeyDefinition k : s.keys) {
                if (k.getSortKey() == original) {
                    k.setSortKey(replacement, true);
                    found = true;
                }
            }
        }
        if (action == original) {
            action = replacement;
            found = true;
        }
        return found;
    }

    @Override
    public Expression copy() {
        MergeSource[] s2 = new MergeSource[sources.length];
        for (int i = 0; i < sources.length; i++) {
            s2[i] = sources[i].copy();
        }
        return new MergeInstr(s2, action.copy());
    }

    /**
     * An item of a merge source with its key values and its place in the input
     */
    private static class MergeEntry {
        Item item;
        AtomicValue[] keys;
        int source;
        String sourceName;
        int position;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Every source is compared with comparers built from the key definitions of the first
        // source. Each source therefore needs at least keyCount keys.
        int keyCount = sources[0].keys.length;
        final AtomicComparer[] comparers = new AtomicComparer[keyCount];
        for (int k = 0; k < keyCount; k++) {
            // Each key definition is fixed against the dynamic context before its comparer is
            // made.
            comparers[k] = sources[0].keys[k].fix(context).makeComparator(context);
        }

        List<MergeEntry> entries = new ArrayList<MergeEntry>();
        for (int s = 0; s < sources.length; s++) {
            MergeSource source = sources[s];
            if (source.forEach == null) {
                addItems(source, s, context, entries, comparers);
            } else {
                SequenceIterator anchors = source.forEach.iterate(context);
                // Each anchor becomes the context item in turn. The key-order check in addItems
                // runs separately for each anchor, so items from different anchors are never
                // checked against each other.
                XPathContextMinor c2 = context.newMinorContext();
                c2.setCurrentIterator(anchors);
                while (anchors.next() != null) {
                    addItems(source, s, c2, entries, comparers);
                }
            }
        }

        // compare cannot throw a checked exception. A failure is recorded and 0 returned, and the
        // failure is thrown once the sort ends. Only the last failure is kept.
        final XPathException[] failure = new XPathException[1];
        // Collections.sort is stable. Together with the source and position tie-break, entries
        // with equal keys keep source order, then input order.
        Collections.sort(entries, new Comparator<MergeEntry>() {
            public int compare(MergeEntry a, MergeEntry b) {
                for (int k = 0; k < comparers.length; k++) {
                    int c;
                    try {
                        c = comparers[k].compareAtomicValues(a.keys[k], b.keys[k]);
                    } catch (XPathException e) {
                        failure[0] = e;
                        return 0;
                    } catch (ClassCastException e) {
                        failure[0] = new XPathException("Merge keys are not comparable", "XTDE2210");
                        return 0;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                // Both values are small non-negative indexes, so the subtraction cannot overflow.
                return a.source != b.source ? a.source - b.source : a.position - b.position;
            }
        });
        if (failure[0] != null) {
            failure[0].maybeSetLocation(this);
            throw failure[0];
        }

        List<List<MergeEntry>> groups = new ArrayList<List<MergeEntry>>();
        List<MergeEntry> current = null;
        for (MergeEntry e : entries) {
            // Each entry is compared with the first entry of the current group, and a new group
            // starts on the first difference. With no entries there are no groups, and the action
            // never runs.
            if (current == null || compareKeys(current.get(0), e, comparers) != 0) {
                current = new ArrayList<MergeEntry>();
                groups.add(current);
            }
            current.add(e);
        }

        MergeGroupIterator groupIterator = new MergeGroupIterator(groups);
        // The same iterator serves as the focus and as the current group, so the context item is
        // the first item of the group. The current template rule is cleared inside the action.
        XPathContextMajor c3 = context.newContext();
        c3.setOrigin(this);
        c3.setCurrentIterator(groupIterator);
        c3.setCurrentGroupIterator(groupIterator);
        c3.setCurrentTemplateRule(null);
        while (groupIterator.next() != null) {
            action.process(c3);
        }
        return null;
    }

    /**
     * Add the items of one merge source, with their keys. Unless the source asks to be sorted
     * first, its items must already be in key order.
     */
    private void addItems(MergeSource source, int s, XPathContext context, List<MergeEntry> entries,
                          AtomicComparer[] comparers) throws XPathException {
        SequenceIterator iter = source.select.iterate(context);
        // Positions keep rising across sources and anchors. Example: if source 0 added 3 items,
        // the first item of source 1 gets position 3.
        int position = entries.size();
        // Entries are collected here and appended to entries only after the whole source has been
        // read.
        List<MergeEntry> fromSource = new ArrayList<MergeEntry>();
        Item item;
        while ((item = iter.next()) != null) {
            MergeEntry e = new MergeEntry();
            e.item = item;
            e.source = s;
            e.sourceName = source.name;
            e.position = position++;
            e.keys = new AtomicValue[source.keys.length];
            XPathContextMinor c2 = context.newMinorContext();
            // next() is called so that the singleton iterator's current item is the item itself,
            // at position 1.
            UnfailingIterator focus = SingletonIterator.makeIterator(item);
            focus.next();
            c2.setCurrentIterator(focus);
            for (int k = 0; k < source.keys.length; k++) {
                e.keys[k] = (AtomicValue) source.keys[k].getSortKey().evaluateItem(c2);
            }
            // Only a strictly greater previous key is an error; equal adjacent keys are allowed.
            // With sortBeforeMerge the check is skipped, because the sort sets the order.
            if (!source.sortBeforeMerge && !fromSource.isEmpty() &&
                    compareKeys(fromSource.get(fromSource.size() - 1), e, comparers) > 0) {
                XPathException err = new XPathException("The input to xsl:merge" +
                        (source.name == null ? "" : " from merge source " + source.name) +
                        " is not in merge key order", "XTDE2220");
                err.setXPathContext(context);
                err.setLocator(this);
                throw err;
            }
            fromSource.add(e);
        }
        entries.addAll(fromSource);
    }

    private static int compareKeys(MergeEntry a, MergeEntry b, AtomicComparer[] comparers) throws XPathException {
        for (int k = 0; k < comparers.length; k++) {
            // Keys are compared in order, and the first non-zero result decides. The number of
            // keys compared is the length of comparers.
            int c = comparers[k].compareAtomicValues(a.keys[k], b.keys[k]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Iterates over the merge groups: each step gives the first item of the next group, and the
     * group and its key are available as the current group and current grouping key, and to the
     * functions current-merge-group and current-merge-key.
     */
    static class MergeGroupIterator implements GroupIterator {

        /**
         * The number of groups returned so far; the current group is at position - 1. After the
         * end, position is size + 1, so hasCurrentGroup is false.
         */
        private List<List<MergeEntry>> groups;
        private int position = 0;
        private Item current = null;

        MergeGroupIterator(List<List<MergeEntry>> groups) {
            this.groups = groups;
        }

        /**
         * The slots are ignored, because the group and its key are kept in this iterator.
         */
        public void setGroupSlot(int groupSlot) {
        }

        public void setKeySlot(int keySlot) {
        }

        public AtomicSequence getCurrentGroupingKey() {
            AtomicValue[] keys = getCurrentMergeKey();
            // Only the first merge key serves as the current grouping key. It is null with no
            // group or no keys.
            return keys == null || keys.length == 0 ? null : keys[0];
        }

        public SequenceIterator<? extends Item> iterateCurrentGroup() {
            return new ListIterator<Item>(getCurrentMergeGroup(null));
        }

        /**
         * Get the items of the current merge group
         * @param sourceName the name of a merge source, to get only the items from that source;
         * or null for all the items
         * @return the items, in merge order
         */
        List<Item> getCurrentMergeGroup(String sourceName) {
            List<Item> items = new ArrayList<Item>();
            if (hasCurrentGroup()) {
                for (MergeEntry e : groups.get(position - 1)) {
                    // With a name, entries whose sourceName is null are left out; they appear only
                    // when sourceName is null.
                    if (sourceName == null || sourceName.equals(e.sourceName)) {
                        items.add(e.item);
                    }
                }
            }
            return items;
        }

        /**
         * Get the values of all the merge keys of the current group
         * @return the key values, one per merge key, or null if there is no current group
         */
        AtomicValue[] getCurrentMergeKey() {
            // Returns the key array of the group's first entry itself. All entries of the group
            // compare equal to it, and callers must not modify the array.
            return hasCurrentGroup() ? groups.get(position - 1).get(0).keys : null;
        }

        public boolean hasCurrentGroup() {
            return position > 0 && position <= groups.size();
        }

        public boolean hasCurrentGroupingKey() {
            return hasCurrentGroup();
        }

        public Item next() {
            if (position < groups.size()) {
                current = groups.get(position++).get(0).item;
                return current;
            }
            position = groups.size() + 1;
            current = null;
            return null;
        }

        public Item current() {
            return current;
        }

        /**
         * This is the 1-based number of the current group, or size + 1 once the iterator is
         * exhausted.
         */
        public int position() {
            return position;
        }

        public void close() {
        }

        public SequenceIterator<Item> getAnother() {
            // A fresh iterator over the same groups, starting before the first group.
            return new MergeGroupIterator(groups);
        }

        public int getProperties() {
            return 0;
        }
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("merge");
        for (MergeSource s : sources) {
            out.startSubsidiaryElement("mergeSource");
            if (s.forEach != null) {
                s.forEach.explain(out);
            }
            s.select.explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("action");
        action.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }
}
