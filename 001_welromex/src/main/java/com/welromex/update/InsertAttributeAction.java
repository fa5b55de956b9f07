package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * A pending update action to insert an attribute onto an element
 */
public class InsertAttributeAction extends PendingUpdateAction {

    /**
     * Held as NodeInfo; apply rejects it unless it is a MutableNodeInfo.
     */
    private NodeInfo element;
    NodeName name;
    SimpleType typeCode;
    CharSequence value;
    int properties;

    public InsertAttributeAction(NodeInfo element, NodeName name, SimpleType typeCode, CharSequence value, int properties) {
        this.element = element;
        this.name = name;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    /**
     * Execute the insert-attribute task, inserting the attribute onto its target element
     * @param context dynamic evaluation context for the transformation
     * @param affectedRootSet set to which the root of the updated tree is added
     * @throws net.sf.saxon.trans.XPathException if the attribute cannot be added (for example because an attribute
     * with the same name already exists)
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // The duplicate check runs at apply time against the element as it then stands. If two
        // inserts of the same name are applied in turn, the second fails with XUDY0021.
        if (element instanceof MutableNodeInfo) {
            // check there isn't already an attribute of this name
            if (element.getAttributeValue(name.getURI(), name.getLocalPart()) != null) {
                throw new XPathException("Attempt to insert an attribute " + name.getDisplayName() +
                        " that is already present on the target element", "XUDY0021");
            }
            // The root is recorded before the attribute is added. The element's type annotation is
            // dropped afterwards because its content has changed.
            affectedRootSet.add(element.getRoot());
            ((MutableNodeInfo) element).addAttribute(name, typeCode, value, properties);
            ((MutableNodeInfo)element).removeTypeAnnotation();
        } else {
            // This error carries no error code, unlike the duplicate-attribute error.
            throw new XPathException("Attempting to update a non-updateable element");
        }
    }

    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeName getAttributeName() {
        return name;
    }

    public SimpleType getNewTypeCode() {
        return typeCode;
    }

    public CharSequence getNewStringValue() {
        return value;
    }

    /**
     * Get the apply-phase in which this pending update is to be executed
     * @return 2 - the normal case for a non-conflicting update.
     */

    public int getApplyPhase() {
        return 2;
    }

}
