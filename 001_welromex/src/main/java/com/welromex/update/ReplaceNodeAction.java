package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action representing the effect of a "replace node" expression on a node that
 * is not an attribute (attributes are replaced by a {@link ReplaceAttributeAction}).
 */

public class ReplaceNodeAction extends PendingUpdateAction {

    /**
     * Apply phase of node replacements: after inserts, before element content replacement and
     * deletions.
     */

    public static final int PHASE = 3;

    private NodeInfo[] replacement;
    private MutableNodeInfo targetNode;

    /**
     * Create a ReplaceNodeAction
     * @param replacement the replacement nodes, already built in a tree that can be attached to
     * the target's tree; may be empty, in which case the target is simply removed
     * @param targetNode the node to be replaced
     */

    public ReplaceNodeAction(NodeInfo[] replacement, MutableNodeInfo targetNode) {
        // The array is stored as given, not copied, so a change to it before apply() changes what
        // is inserted.
        this.replacement = replacement;
        this.targetNode = targetNode;
    }

    /**
     * Apply the pending update action: the target is removed from its parent and the
     * replacement nodes take its place
     * @param context the XPath evaluation context
     * @param affectedRootSet set of root nodes affected by the updates
     * @throws XPathException if the target has been detached from its parent in the meantime
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        if (targetNode.isDeleted()) {
            // removed as part of an ancestor replaced or deleted earlier: nothing left to replace
            return;
        }
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        // With no parent there is nowhere to put the replacement nodes, so this is raised as
        // XUDY0009 rather than skipped like a deleted target.
        if (parent == null) {
            throw new XPathException("Target node of replace expression has no parent", "XUDY0009");
        }
        // Recorded before replace(), while the target is still attached and reaches its root.
        affectedRootSet.add(targetNode.getRoot());
        targetNode.replace(replacement, true);
        // The parent's content has changed, so its annotation no longer holds; the parent was
        // captured before replace() detached the target.
        parent.removeTypeAnnotation();
    }

    /**
     * Get the target node of the update action
     * @return the node being replaced
     */

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the apply phase of this action
     * @return {@link #PHASE}
     */

    public int getApplyPhase() {
        return PHASE;
    }
}
