package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of a delete expression on a single node
 */

public class DeleteAction extends PendingUpdateAction {

    /**
     * Apply phase of deletions: after the inserts, renames and replacements, so the deleted
     * node can still serve as the target of those.
     */

    public static final int PHASE = 5;

    private MutableNodeInfo targetNode;

    /**
     * Create a DeleteAction
     * @param node the node to be deleted; it must be a MutableNodeInfo, as DeleteExpression
     * ensures
     */

    public DeleteAction(NodeInfo node) {
        // The cast throws ClassCastException for a node that is not a MutableNodeInfo; delete()
        // and removeTypeAnnotation() need the mutable interface.
        targetNode = (MutableNodeInfo)node;
    }

    /**
     * Apply the pending update action to the affected node. The root of the tree is recorded
     * before the node is detached, since a detached node no longer reaches that root.
     * @param context the XPath evaluation context
     * @param affectedRootSet set of root nodes affected by the updates
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        if (targetNode.isDeleted()) {
            // already removed together with an ancestor
            return;
        }
        // The parent must be read before delete(), which detaches the target from it.
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        affectedRootSet.add(targetNode.getRoot());
        int kind = targetNode.getNodeKind();
        targetNode.delete();
        // Removing element or text content changes the content of the parent, so its type
        // annotation no longer holds.
        if (parent != null && (kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.ATTRIBUTE)) {
            // A deleted attribute also invalidates the parent's annotation, so attributes join
            // elements and text here; comments and processing instructions leave it as it is.
            parent.removeTypeAnnotation();
        }
    }

    /**
     * Get the target node of the update action
     * @return the node to be deleted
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
