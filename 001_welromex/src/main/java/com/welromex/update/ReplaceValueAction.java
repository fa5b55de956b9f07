package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action representing the effect of a "replace value of node" expression. On an
 * element this replaces the whole content by one text node (XQuery Update's replaceElementContent);
 * on an attribute, text node, comment or processing instruction it replaces the string value.
 */

public class ReplaceValueAction extends PendingUpdateAction {

    private CharSequence newValue;
    private MutableNodeInfo targetNode;

    /**
     * Create a ReplaceValueAction
     * @param newValue the new string value; for a comment or processing instruction it has already
     * been checked by ReplaceValueExpression
     * @param targetNode the node whose value is to be replaced
     */

    public ReplaceValueAction(CharSequence newValue, MutableNodeInfo targetNode) {
        this.newValue = newValue;
        this.targetNode = targetNode;
    }

    /**
     * Apply the pending update action
     * @param context the XPath evaluation context
     * @param affectedRootSet set of root nodes affected by the updates
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        // The node was already removed from its tree by an earlier action, so there is nothing
        // left to change.
        if (targetNode.isDeleted()) {
            return;
        }
        // Recorded before the change, while the node is known to be attached.
        affectedRootSet.add(targetNode.getRoot());
        int kind = targetNode.getNodeKind();
        targetNode.replaceStringValue(newValue);
        // An element or attribute gets new content, so its own annotation goes. A text node
        // carries none, so its parent's annotation goes instead. Comments and processing
        // instructions need neither.
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            // the node keeps no type annotation other than untyped / untypedAtomic
            targetNode.removeTypeAnnotation();
        } else if (kind == Type.TEXT && targetNode.getParent() != null) {
            ((MutableNodeInfo)targetNode.getParent()).removeTypeAnnotation();
        }
    }

    /**
     * Get the target node of the update action
     * @return the node whose value is replaced
     */

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the apply phase: replacing the content of an element comes after the node
     * replacements (phase 4); replacing the value of any other node comes with the first group of
     * primitives, before the inserts (phase 1)
     * @return the apply phase
     */

    public int getApplyPhase() {
        // Phase 1 runs before ReplaceNodeAction's phase 3, and phase 4 after it. An element
        // already replaced in phase 3 is then skipped by the deleted check.
        return (targetNode.getNodeKind() == Type.ELEMENT ? 4 : 1);
    }
}
