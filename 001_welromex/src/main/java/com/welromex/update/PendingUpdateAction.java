package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action, such as is found on a pending update list. Each action is created by an
 * updating expression, queued on a {@link PendingUpdateListImpl}, and applied later, in the phase
 * that {@link #getApplyPhase()} returns.
 */

public abstract class PendingUpdateAction {

    /**
     * The updating expression that created this action; used only to give a location to errors.
     */
    private Expression originator;

    /**
     * Apply the pending update action to the affected nodes
     * @param context the XPath evaluation context
     * @param affectedRootSet set of root nodes of the trees affected by the updates; the action
     * adds the root of the tree it changes
     * @throws XPathException if any error occurs applying the update
     */

    public abstract void apply(XPathContext context, Set affectedRootSet) throws XPathException;

    /**
     * Get the target node of the update action. Used to detect conflicts between actions.
     * @return the target node, the node to which this update action applies
     */

    public abstract NodeInfo getTargetNode();

    /**
     * Get the phase in which this action is applied, relative to other actions. Lower numbers
     * are applied first; the pending update list holds phases 0 to 6.
     * @return the apply phase
     */

    public abstract int getApplyPhase();

    /**
     * Set the expression that gave rise to this pending update action
     * @param originator the originating primitive updating expression
     */

    public void setOriginator(Expression originator) {
        // Until this is called, getOriginator() returns null, and errors raised by apply() carry
        // no location. For example, PutAction passes the originator straight to setLocator().
        this.originator = originator;
    }

    /**
     * Get the expression that gave rise to this pending update action
     * @return the originating primitive updating expression, or null if not known
     */

    public Expression getOriginator() {
        // Null when setOriginator() was never called.
        return originator;
    }
}
