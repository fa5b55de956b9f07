package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * A pending update action to insert a list of nodes relative to a specified target node
 */
public class InsertAction extends PendingUpdateAction {

    /**
     * Nodes already built by InsertExpression in a fresh tree, in document order.
     */
    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    /**
     * A token code. 118 and 119 insert siblings of the target; 116, 117 and 120 insert children;
     * any other value fails in apply.
     */
    private int position;
    private boolean inheritNamespaces;

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, int position, boolean inherit) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
        inheritNamespaces = inherit;
    }

    /**
     * Execute the insert action, inserting the nodes as children or siblings of the target node.
     * @param context dynamic evaluation context for the transformation
     * @param affectedRootSet set to which the root of the updated tree is added
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        // Only element or text content can change the content type of the receiving element.
        // Inserting only comments or processing instructions leaves its type annotation in place.
        boolean affectsType = false;
        for (NodeInfo node : content) {
            int kind = node.getNodeKind();
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }
        // position is an insert-position token code
        switch (position) {
            // 116 passes true to insertChildren and 117 and 120 pass false. The type annotation is
            // removed from the target itself.
            case Token.FIRST_INTO:
                targetNode.insertChildren(content, true, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case Token.LAST_INTO:
            case Token.INTO:
                targetNode.insertChildren(content, false, inheritNamespaces);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            // For sibling inserts the node whose content changes is the parent, so its annotation
            // is removed. The cast relies on InsertExpression having checked that the parent is a
            // MutableNodeInfo.
            case Token.AFTER:
                targetNode.insertSiblings(content, false, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case Token.BEFORE:
                targetNode.insertSiblings(content, true, inheritNamespaces);
                if (affectsType) {
                    ((MutableNodeInfo) targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        // The root is recorded for every position, including sibling inserts.
        affectedRootSet.add(targetNode.getRoot());

    }

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the apply-phase in which this pending update is to be executed
     * @return 1 if it is to be executed before all others, 2 for the normal case
     */

    public int getApplyPhase() {
        // 120 runs in phase 1, before all other updates; every other position runs in phase 2.
        return (position == Token.INTO ? 1 : 2);
    }
}
