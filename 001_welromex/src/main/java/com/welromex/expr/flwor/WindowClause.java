package com.welromex.expr.flwor;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.ExpressionProcessor;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * The XQuery 3.0 window clause of a FLWOR expression: "for tumbling window" or "for sliding
 * window". For each incoming tuple, the input sequence is divided into windows, each opened at an
 * item where the start condition is true and closed at the first later (or the same) item where
 * the end condition is true; one tuple leaves the clause per window, with the window variable
 * bound to the items of the window and the start and end variables bound to the items at its
 * edges, their positions, and the items before and after them.
 *
 * <p>Tumbling windows do not overlap: a new window is looked for only after the previous one has
 * closed, and with no end condition a window closes just before the next item where the start
 * condition holds. Sliding windows may overlap: a window is opened at every item where the start
 * condition holds. A window that reaches the end of the input without its end condition holding
 * is delivered, unless the end condition is marked "only".</p>
 */

public class WindowClause extends Clause {

    /** Role of the window variable */
    public static final int WINDOW_VAR = 0;
    /** Role of the start item variable */
    public static final int START_ITEM = 1;
    /** Role of the start position variable ("at") */
    public static final int START_ITEM_POSITION = 2;
    /** Role of the variable bound to the item before the start item ("previous") */
    public static final int START_PREVIOUS_ITEM = 3;
    /** Role of the variable bound to the item after the start item ("next") */
    public static final int START_NEXT_ITEM = 4;
    /** Role of the end item variable */
    public static final int END_ITEM = 5;
    /** Role of the end position variable ("at") */
    public static final int END_ITEM_POSITION = 6;
    /** Role of the variable bound to the item before the end item ("previous") */
    public static final int END_PREVIOUS_ITEM = 7;
    /** Role of the variable bound to the item after the end item ("next") */
    public static final int END_NEXT_ITEM = 8;

    private boolean sliding;
    /**
     * True unless the end clause is marked "only". It matters only when there is an end condition.
     */
    private boolean includeUnclosedWindows = true;
    private Expression sequence;
    private Expression startCondition;
    private Expression endCondition;
    /**
     * Indexed by the role constants, 0 to 8. A slot stays null when the query does not declare
     * that variable, and such roles are never bound.
     */
    private LocalVariableBinding[] variables = new LocalVariableBinding[9];

    public int getClauseKey() {
        return WINDOW;
    }

    /**
     * Say whether this is a sliding or a tumbling window
     * @param sliding true for a sliding window, false for a tumbling window
     */

    public void setIsSlidingWindow(boolean sliding) {
        this.sliding = sliding;
    }

    /**
     * Ask whether this is a sliding window
     * @return true for a sliding window, false for a tumbling window
     */

    public boolean isSlidingWindow() {
        return sliding;
    }

    /**
     * Say whether a window that is still open at the end of the input is delivered
     * @param include false if the end condition is marked "only", so such windows are dropped
     */

    public void setIncludeUnclosedWindows(boolean include) {
        includeUnclosedWindows = include;
    }

    /**
     * Set the expression whose items are divided into windows
     * @param sequence the input expression
     */

    public void setSequence(Expression sequence) {
        this.sequence = sequence;
    }

    /**
     * Set the start condition
     * @param condition the expression whose effective boolean value opens a window
     */

    public void setStartCondition(Expression condition) {
        startCondition = condition;
    }

    /**
     * Set the end condition
     * @param condition the expression whose effective boolean value closes a window, or null if
     * there is no end clause (allowed only for tumbling windows)
     */

    public void setEndCondition(Expression condition) {
        endCondition = condition;
    }

    /**
     * Set one of the variables of the window clause
     * @param role the role of the variable, for example {@link #WINDOW_VAR} or {@link #START_ITEM}
     * @param binding the variable
     */

    public void setVariableBinding(int role, LocalVariableBinding binding) {
        variables[role] = binding;
    }

    /**
     * Only the declared variables are returned, in role order. The result has between one and nine
     * entries.
     */
    public LocalVariableBinding[] getRangeVariables() {
        List<LocalVariableBinding> list = new ArrayList<LocalVariableBinding>(9);
        for (LocalVariableBinding b : variables) {
            if (b != null) {
                list.add(b);
            }
        }
        return list.toArray(new LocalVariableBinding[list.size()]);
    }

    public WindowClause copy() {
        WindowClause w2 = new WindowClause();
        w2.setLocationId(getLocationId());
        w2.sliding = sliding;
        w2.includeUnclosedWindows = includeUnclosedWindows;
        // The input and the start condition are copied unconditionally. The end condition is the
        // only part that may be null.
        w2.sequence = sequence.copy();
        w2.startCondition = startCondition.copy();
        w2.endCondition = (endCondition == null ? null : endCondition.copy());
        for (int i = 0; i < variables.length; i++) {
            if (variables[i] != null) {
                w2.variables[i] = variables[i].copy();
            }
        }
        return w2;
    }

    public void typeCheck(ExpressionVisitor visitor) throws XPathException {
        // The input is checked against the item type of the window variable with any cardinality,
        // because each window is a subsequence of it. A window declared as element()+ makes the
        // input checked as element()*. This needs the window variable to be set.
        LocalVariableBinding windowVar = variables[WINDOW_VAR];
        SequenceType decl = windowVar.getRequiredType();
        SequenceType sequenceType = SequenceType.makeSequenceType(decl.getPrimaryType(), StaticProperty.ALLOWS_ZERO_OR_MORE);
        RoleLocator role = new RoleLocator(RoleLocator.VARIABLE, windowVar.getVariableQName(), 0);
        sequence = TypeChecker.strictTypeCheck(sequence, sequenceType, role, visitor.getStaticContext());
    }

    public void processSubExpressions(ExpressionProcessor processor) throws XPathException {
        sequence = processor.processExpression(sequence);
        startCondition = processor.processExpression(startCondition);
        if (endCondition != null) {
            endCondition = processor.processExpression(endCondition);
        }
    }

    public TuplePull getPullStream(TuplePull base, XPathContext context) {
        return new WindowClausePull(base, this);
    }

    public TuplePush getPushStream(TuplePush destination, XPathContext context) {
        return new WindowClausePush(destination, this);
    }

    /**
     * Read the input sequence, for the current incoming tuple
     * @param context the dynamic context holding the current tuple
     * @return the items of the input sequence
     * @throws XPathException if evaluating the input fails
     */

    private List<Item> readItems(XPathContext context) throws XPathException {
        // The whole input is held in memory. Windows look ahead for their end, and sliding windows
        // revisit items that earlier windows covered.
        List<Item> items = new ArrayList<Item>();
        SequenceIterator iter = sequence.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            items.add(item);
        }
        return items;
    }

    /**
     * Divide the input items into windows
     * @param items the items of the input sequence
     * @param context the dynamic context holding the current tuple
     * @return the windows, in order of their start items; each holds the positions (0-based) of
     * its first and last items
     * @throws XPathException if evaluating a condition fails
     */

    private List<int[]> computeWindows(List<Item> items, XPathContext context) throws XPathException {
        List<int[]> windows = new ArrayList<int[]>();
        int n = items.size();
        // With tumbling windows, no end clause, five items and the start condition true at 0 and
        // 3, this gives {0,2} and {3,4}. With an end condition true only at 1, a sliding window
        // opened at 0 and 1 gives {0,1} and {1,1}.
        int s = 0;
        while (s < n) {
            if (!testStart(items, s, context)) {
                s++;
                continue;
            }
            int e = -1;
            if (endCondition == null) {
                // tumbling window without an end clause: it closes before the next start item
                int next = s + 1;
                while (next < n && !testStart(items, next, context)) {
                    next++;
                }
                // When the scan reaches the end, next is n and the window ends at n-1. Because
                // next starts at s+1, e is never less than s and the window is never empty.
                e = next - 1;
            } else {
                // The scan starts at s itself, so a window can hold a single item when the end
                // condition holds at its start.
                for (int j = s; j < n; j++) {
                    if (testEnd(items, s, j, context)) {
                        e = j;
                        break;
                    }
                }
                // The window never closed. It runs to the last item, or it is dropped (e stays -1)
                // when the end is marked "only".
                if (e < 0 && includeUnclosedWindows) {
                    e = n - 1;
                }
            }
            if (e >= 0) {
                windows.add(new int[]{s, e});
            }
            if (sliding) {
                s++;
            } else {
                // A tumbling window resumes after the last item of its window. If the window was
                // dropped unclosed, the search stops, because a tumbling window may not start
                // inside it.
                s = e < 0 ? n : e + 1;
            }
        }
        return windows;
    }

    /**
     * Evaluate the start condition at a candidate start position
     */

    private boolean testStart(List<Item> items, int s, XPathContext context) throws XPathException {
        // The start position, previous and next variables are bound before each test, so the
        // condition can refer to them. These slots are the same ones the delivered tuple uses.
        bindEdge(items, s, START_ITEM, context);
        return startCondition.effectiveBooleanValue(context);
    }

    /**
     * Evaluate the end condition at a candidate end position of the window opened at s
     */

    private boolean testEnd(List<Item> items, int s, int e, XPathContext context) throws XPathException {
        // The start variables are bound again so that the end condition sees the window's own
        // start. This matters when an earlier test left other values in those slots.
        bindEdge(items, s, START_ITEM, context);
        bindEdge(items, e, END_ITEM, context);
        return endCondition.effectiveBooleanValue(context);
    }

    /**
     * Bind the variables describing one edge (start or end) of a window: the item, its position
     * (1-based), the previous item and the next item (empty where there is none)
     * @param items the input items
     * @param p the 0-based position of the edge item
     * @param firstRole START_ITEM or END_ITEM
     * @param context the dynamic context
     */

    private void bindEdge(List<Item> items, int p, int firstRole, XPathContext context) {
        bind(firstRole, items.get(p), context);
        // Positions are 1-based: the first item (p = 0) is bound to 1.
        bind(firstRole + 1, new Int64Value(p + 1), context);
        bind(firstRole + 2, p > 0 ? items.get(p - 1) : null, context);
        bind(firstRole + 3, p + 1 < items.size() ? items.get(p + 1) : null, context);
    }

    private void bind(int role, Item value, XPathContext context) {
        LocalVariableBinding b = variables[role];
        if (b != null) {
            // A missing previous or next item is bound to the empty sequence, never to null.
            context.setLocalVariable(b.getLocalSlotNumber(), value == null ? EmptySequence.getInstance() : value);
        }
    }

    /**
     * Bind all the variables of the clause for one window
     * @param items the input items
     * @param window the positions of the first and last items of the window
     * @param context the dynamic context
     */

    private void bindWindow(List<Item> items, int[] window, XPathContext context) {
        // The end position is inclusive: {2,4} binds items 2, 3 and 4. This must run after
        // computeWindows, whose tests leave the slots holding the last positions tried.
        context.setLocalVariable(variables[WINDOW_VAR].getLocalSlotNumber(),
                SequenceExtent.makeSequenceExtent(items.subList(window[0], window[1] + 1)));
        bindEdge(items, window[0], START_ITEM, context);
        bindEdge(items, window[1], END_ITEM, context);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement(sliding ? "slidingWindow" : "tumblingWindow");
        out.emitAttribute("var", variables[WINDOW_VAR].getVariableQName().getDisplayName());
        out.startSubsidiaryElement("in");
        sequence.explain(out);
        out.endSubsidiaryElement();
        out.startSubsidiaryElement("start");
        startCondition.explain(out);
        out.endSubsidiaryElement();
        if (endCondition != null) {
            // "only-end" marks an end condition under which unclosed windows are dropped.
            out.startSubsidiaryElement(includeUnclosedWindows ? "end" : "only-end");
            endCondition.explain(out);
            out.endSubsidiaryElement();
        }
        out.endElement();
    }

    public String toString() {
        return "for " + (sliding ? "sliding" : "tumbling") + " window $" +
                variables[WINDOW_VAR].getVariableQName().getDisplayName() + " in " + sequence.toString();
    }

    /**
     * Pull-mode evaluation: for each incoming tuple, delivers one tuple per window
     */

    private static class WindowClausePull extends TuplePull {
        private TuplePull base;
        private WindowClause clause;
        private List<Item> items;
        private List<int[]> windows;
        private int next;

        WindowClausePull(TuplePull base, WindowClause clause) {
            this.base = base;
            this.clause = clause;
        }

        /**
         * Incoming tuples whose input yields no window are skipped without producing any tuple.
         * The items and windows are computed once per incoming tuple.
         */
        public boolean nextTuple(XPathContext context) throws XPathException {
            while (windows == null || next >= windows.size()) {
                if (!base.nextTuple(context)) {
                    return false;
                }
                items = clause.readItems(context);
                windows = clause.computeWindows(items, context);
                next = 0;
            }
            // Each call binds one window and advances, so the windows are delivered in order of
            // their start items.
            clause.bindWindow(items, windows.get(next++), context);
            return true;
        }

        public void close() {
            base.close();
        }
    }

    /**
     * Push-mode evaluation: for each incoming tuple, passes on one tuple per window
     */

    private static class WindowClausePush extends TuplePush {
        private TuplePush destination;
        private WindowClause clause;

        WindowClausePush(TuplePush destination, WindowClause clause) {
            this.destination = destination;
            this.clause = clause;
        }

        public void processTuple(XPathContext context) throws XPathException {
            List<Item> items = clause.readItems(context);
            // All windows are found before any is passed on. The downstream clauses then see the
            // bindings of each window in turn, not those left by the condition tests.
            List<int[]> windows = clause.computeWindows(items, context);
            for (int[] window : windows) {
                clause.bindWindow(items, window, context);
                destination.processTuple(context);
            }
        }

        public void close() throws XPathException {
            destination.close();
        }
    }
}
