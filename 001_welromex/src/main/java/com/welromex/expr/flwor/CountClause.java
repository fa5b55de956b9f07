package com.welromex.expr.flwor;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.ExpressionProcessor;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * The XQuery 3.0 "count $n" clause of a FLWOR expression: it binds $n to the position (1, 2, ...)
 * of each tuple in the stream of tuples that reaches it.
 */

public class CountClause extends Clause {

    private LocalVariableBinding rangeVariable;

    public int getClauseKey() {
        return COUNT;
    }

    public CountClause copy() {
        CountClause c2 = new CountClause();
        c2.setLocationId(getLocationId());
        // The copy gets its own binding, so renumbering the slots of one clause leaves the other
        // unchanged.
        c2.rangeVariable = rangeVariable.copy();
        return c2;
    }

    /**
     * Set the variable bound by this clause
     * @param binding the counting variable
     */

    public void setRangeVariable(LocalVariableBinding binding) {
        this.rangeVariable = binding;
    }

    public LocalVariableBinding[] getRangeVariables() {
        // A new array is built on each call, so callers cannot change the clause through it.
        return new LocalVariableBinding[]{rangeVariable};
    }

    public TuplePull getPullStream(TuplePull base, XPathContext context) {
        return new CountClausePull(base, this);
    }

    public TuplePush getPushStream(TuplePush destination, XPathContext context) {
        return new CountClausePush(destination, this);
    }

    public void processSubExpressions(ExpressionProcessor processor) throws XPathException {
        // no subexpressions
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("count");
        out.emitAttribute("var", rangeVariable.getVariableQName().getDisplayName());
        out.endElement();
    }

    public String toString() {
        return "count $" + rangeVariable.getVariableQName().getDisplayName();
    }

    /**
     * Pull-mode evaluation: numbers the tuples delivered by the previous clause
     */

    private static class CountClausePull extends TuplePull {
        private TuplePull base;
        private int slot;
        /**
         * The count belongs to the stream object, so each new stream numbers its tuples again from
         * 1. A long does not overflow at the int limit.
         */
        private long count = 0;

        CountClausePull(TuplePull base, CountClause clause) {
            this.base = base;
            this.slot = clause.rangeVariable.getLocalSlotNumber();
        }

        public boolean nextTuple(XPathContext context) throws XPathException {
            if (!base.nextTuple(context)) {
                return false;
            }
            // The count is increased only after the previous clause has delivered a tuple, so the
            // first tuple gets 1 and an exhausted stream adds nothing.
            context.setLocalVariable(slot, new Int64Value(++count));
            return true;
        }

        public void close() {
            base.close();
        }
    }

    /**
     * Push-mode evaluation: numbers the tuples before passing them on to the next clause
     */

    private static class CountClausePush extends TuplePush {
        private TuplePush destination;
        private int slot;
        private long count = 0;

        CountClausePush(TuplePush destination, CountClause clause) {
            this.destination = destination;
            this.slot = clause.rangeVariable.getLocalSlotNumber();
        }

        public void processTuple(XPathContext context) throws XPathException {
            // The slot must be set before the tuple is passed on, because the following clauses
            // read it from the context.
            context.setLocalVariable(slot, new Int64Value(++count));
            destination.processTuple(context);
        }

        public void close() throws XPathException {
            destination.close();
        }
    }
}
