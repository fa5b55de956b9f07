package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * A ReplaceAttributeAction represents the action of replacing an attribute by a sequence of other attributes.
 */

public class ReplaceAttributeAction extends PendingUpdateAction {

    private NodeInfo element;
	private NodeInfo oldAttribute;
	AttributeCollection newAttributes;

	public ReplaceAttributeAction(NodeInfo element, NodeInfo oldAttribute, AttributeCollection newAttributes) {
        this.element = element;
        this.oldAttribute = oldAttribute;
        this.newAttributes = newAttributes;
	}

    /**
     * The old attribute is removed before any new ones are added, so a replacement may reuse its
     * name. A new attribute that duplicates one still on the element, or an earlier one in the
     * same collection, throws. When that happens, the removal and any additions already made have
     * taken effect.
     */
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }

        // The root is recorded before the tree is changed, so the caller knows which document was
        // affected.
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo)element).removeAttribute(oldAttribute);
        int len = newAttributes.getLength();
        for (int i=0; i<len; i++) {
            NodeName name = newAttributes.getNodeName(i);
            SimpleType typeCode = newAttributes.getTypeAnnotation(i);
            CharSequence value = newAttributes.getValue(i);
            int properties = newAttributes.getProperties(i);
            if (element.getAttributeValue(name.getURI(), name.getLocalPart()) != null) {
                throw new XPathException("Attempting to add an attribute that already exists");
            }
            ((MutableNodeInfo)element).addAttribute(name, typeCode, value, properties);
        }
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    /**
     * Get the target node for this pending update action. Used to check that there are no conflicts
     */

    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeInfo getOldAttribute() {
        return oldAttribute;
    }

    public AttributeCollection getNewAttributes() {
        return newAttributes;
    }

    /**
     * Get the application phase relative to other primitives. Lower numbers
     * are applied first.
     */

    public int getApplyPhase() {
        // Phase 3 is fixed for every attribute replacement, whatever attributes are involved.
        return 3;
    }
}
