package com.welromex.update;

import com.welromex.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableDocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.Type;

/**
 * Implementation of the pending update list.
 */

public class PendingUpdateListImpl implements PendingUpdateList {

    private Configuration config;

    // There is a list for each apply phase
    private List<PendingUpdateAction>[] lists = (List<PendingUpdateAction>[])new ArrayList[7];

    // A set of all trees that will be affected by the updates
    private Set<MutableNodeInfo> affectedTrees = new HashSet<MutableNodeInfo>();

    // Conflict detection data structures

    private Set<NodeInfo> renamedNodes = new HashSet<NodeInfo>();
        // Accumulates the nodes that are the target of a rename operation

    private Set<NodeInfo> replacedNodes = new HashSet<NodeInfo>();
        // Accumulates the nodes that are the target of a replace operation,
        // including replace attribute

    private Set<NodeInfo> replacedValueNodes = new HashSet<NodeInfo>();
        // Accumulates the nodes that are the target of a replace value of operation

    private Map<NodeInfo, Map<String, String>> newNamespaceBindings = new HashMap<NodeInfo, Map<String, String>>();
        // Map of new namespace bindings that are being created. The map key is the element
        // to which the bindings are being added. The corresponding value in the map is a map
        // of prefixes to URIs. This is part of the conflict detection machinery.

    private Set<String> putURIs = new HashSet<String>();
        // Collection of the absolute URIs to which one or more documents is going to be PUT

    // Map to contain all actions (insert, delete, replace attribute, rename) that
    // are hanging off a particular element. The value is a List of pending update actions
    private Map<NodeInfo, List<PendingUpdateAction>> attributeActions = new HashMap<NodeInfo, List<PendingUpdateAction>>();

    /**
     * Create a PendingUpdateList, which is initially empty
     */

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add a pending update action to the pending update list
     * @param action a primitive update (an action to be executed at a later time)
     * @throws XPathException if a conflict is detected: two actions attempt to modify the
     * same node, or to bind the same prefix in a different way.
     */

    public void add(PendingUpdateAction action) throws XPathException {

        NamePool pool = config.getNamePool();

        // The phase indexes a seven-slot array, so it must lie between 0 and 6. Each list is
        // created on first use, so a null slot means no actions for that phase.
        int phase = action.getApplyPhase();
        if (lists[phase] == null) {
            lists[phase] = new ArrayList<PendingUpdateAction>(4);
        }

        // Set.add returns false when this node is already renamed, so a second rename of the same
        // node fails with XUDY0015.
        if (action instanceof RenameAction) {
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            RenameAction ra = (RenameAction)action;
            NodeName newName = ra.getNewName();
            NamespaceBinding nsCode = new NamespaceBinding(newName.getPrefix(), newName.getURI());
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            // Renaming an attribute can add a namespace binding to its owner element. The
            // namespace check and the queued action therefore go against the parent.
            if (nodeKind == Type.ATTRIBUTE) {
                NodeInfo parent = targetNode.getParent();
                // Attribute renames are kept only in attributeActions. They are applied together
                // with the element's other attribute changes, never through the phase lists.
                addAttributeAction(parent, action);
                targetNode = parent;
            } else if (nodeKind ==Type.PROCESSING_INSTRUCTION) {
                // A processing-instruction name has no namespace, so a null target makes the
                // namespace check return at once.
                targetNode = null;
            }
            checkForNamespaceConflict(targetNode, nodeKind, nsCode, action);
            // Rename of attribute is handled separately
            if (nodeKind !=Type.ATTRIBUTE) {
                lists[phase].add(action);
            }
        } else if (action instanceof ReplaceNodeAction) {
            // Replace node and replace attribute share this set, so replacing the same attribute
            // twice by either route raises XUDY0016.
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            lists[phase].add(action);
        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo tree = action.getTargetNode();
            NodeInfo oldAtt = ((ReplaceAttributeAction)action).getOldAttribute();
            boolean added = replacedNodes.add(oldAtt);
            if (!added) {
                throw conflict("replace", "XUDY0016", oldAtt);
            }
            addAttributeAction(tree, action);
            // Only new attributes whose name, ignoring the prefix, differs from the old
            // attribute's name are checked for a namespace conflict.
            int fp = oldAtt.getNameCode() & NamePool.FP_MASK;
            AttributeCollection newAtts = ((ReplaceAttributeAction)action).getNewAttributes();
            for (int i=0; i<newAtts.getLength(); i++) {
                int newNameCode = newAtts.getNameCode(i);
                int newfp = newNameCode & NamePool.FP_MASK;
                if (newfp != fp) {
                    NamespaceBinding nsCode =  pool.getNamespaceBinding(newNameCode);
                    checkForNamespaceConflict(tree, Type.ATTRIBUTE, nsCode, action);
                }
            }
        } else if (action instanceof ReplaceValueAction) {
             // Replace-value targets have their own set, so a replace and a replace value of on
             // the same node do not conflict here.
             boolean added = replacedValueNodes.add(action.getTargetNode());
             if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
            lists[phase].add(action);
        } else if (action instanceof InsertAttributeAction) {
            InsertAttributeAction iaa = (InsertAttributeAction)action;
            NodeName name = iaa.getAttributeName();
            NamespaceBinding nsCode = new NamespaceBinding(name.getPrefix(), name.getURI());
            NodeInfo targetNode = action.getTargetNode();
            // Duplicate attribute names are not caught here. They are caught by
            // checkAttributeActions before any change is made.
            addAttributeAction(targetNode, action);
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode, action);
        } else if (action instanceof InsertAction) {
            // Inserts never conflict with each other, so they are queued without any check.
            lists[phase].add(action);
        } else if (action instanceof DeleteAction) {
            NodeInfo nodeToDelete = action.getTargetNode();
            // An attribute delete joins its parent's attribute actions. When the attribute has no
            // parent, no action is queued at all.
            if (nodeToDelete.getNodeKind() == Type.ATTRIBUTE) {
                // attribute deletions are handled together with other attribute actions
                NodeInfo parent = nodeToDelete.getParent();
                if (parent != null) {
                    // parent can be null when deleting a parentless attribute in a temporary tree
                    addAttributeAction(parent, action);
                }
            } else {
                lists[phase].add(action);
            }
        } else if (action instanceof PutAction) {
            // A put passed straight to add() gets no duplicate-URI check; only addPutAction makes
            // that check.
            lists[phase].add(action);
        }
    }

    private void addAttributeAction(NodeInfo element, PendingUpdateAction action) {
        List<PendingUpdateAction> actions = attributeActions.get(element);
        if (actions == null) {
            actions = new ArrayList<PendingUpdateAction>(2);
            attributeActions.put(element, actions);
        }
        actions.add(action);
    }

    /**
     * Add a "put" action to the pending update list
     * @param node the node to be saved
     * @param uri the URI to be used for saving the data
     * @param originator the put() or update() expression that is the originator for the update action
     * @throws XPathException if the supplied URI has already been used
     * as the destination for a put() operation
     */

    public void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException {
        // The first put keeps its URI in the set, so only the second put to the same URI fails.
        if (!putURIs.add(uri)) {
            XPathException error = new XPathException("Cannot put() two documents to the same URI (" + uri + ')');
            error.setErrorCode("XUDY0031");
            error.setIsTypeError(false);
            error.setLocator(originator);
            throw error;
        }
        PutAction action = new PutAction(node, uri);
        action.setOriginator(originator);
        add(action);
    }

    /**
     * Check that adding a new namespace binding to a node does not give rise to a namespace conflict
     * @param targetNode the node to be modified, or null if no check is needed. For other than element
     * nodes, only bindings with a non-empty prefix are checked.
     * @param nodeKind the node kind of the node being renamed or added
     * @param nsCode the namespace binding that is to be added
     * @param action the update action being performed (for error information only)
     * @throws XPathException if a namespace conflict is detected
     */

    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind, NamespaceBinding nsCode, PendingUpdateAction action) throws XPathException {
        if (targetNode == null) {
            return; // No element is affected (for example, renaming a processing instruction)
        }
        // An element's empty prefix stands for the default namespace and is checked. For an
        // attribute, an empty prefix means no namespace, so no binding needs checking.
        if (nodeKind == Type.ELEMENT || nsCode.getPrefix().length() != 0) {
            String prefix = nsCode.getPrefix();
            String uri = nsCode.getURI();
            // first check the new namespace bindings against the existing namespace bindings
            // of the target element

            Iterator<NamespaceBinding> iter = NamespaceIterator.iterateNamespaces(targetNode);
            while (iter.hasNext()) {
                NamespaceBinding oldNsCode = iter.next();
                // An existing binding to an empty URI undeclares the prefix and does not count as
                // a conflict.
                if (oldNsCode.getPrefix().equals(prefix) &&
                    oldNsCode.getURI().length() != 0 &&
                    !oldNsCode.getURI().equals(uri)) {
                    XPathException error = new XPathException("An update action creates a namespace binding that " +
                                "conflicts with an existing namespace binding on the same target element");
                    error.setErrorCode("XUDY0023");
                    error.setIsTypeError(false);
                    error.setLocator(action.getOriginator());
                    throw error;
                }
            }


            // Now check each namespace binding against other namespace bindings that the same
            // node may have

            Map<String, String> nsmap = newNamespaceBindings.get(targetNode);
            // The first binding for each prefix on an element is remembered. A later binding with
            // the same URI is accepted, and one with a different URI raises XUDY0024.
            if (nsmap == null) {
                nsmap = new HashMap<String, String>();
                newNamespaceBindings.put(targetNode, nsmap);
                nsmap.put(prefix, uri);
            } else {
                String existingUri = nsmap.get(prefix);
                if (existingUri == null) {
                    nsmap.put(prefix, uri);
                } else if (!existingUri.equals(uri)) {
                    XPathException error = new XPathException("Two updates create conflicting namespace bindings on " +
                            "the same target node");
                    error.setErrorCode("XUDY0024");
                    error.setIsTypeError(false);
                    throw error;
                }
            }
        }
    }

    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind == Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        } else if (kind ==Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(),Err.ATTRIBUTE) + ' ' + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " +  kindStr + " node";
        // A line number of -1 means the location is unknown, so the location suffix is left off.
        if (node.getLineNumber() != -1) {
            msg += ". Node" +
                    " at line " + node.getLineNumber() + " of " + node.getSystemId();
       }
        return new XPathException(msg, errorCode);
    }

    /**
     * This runs before any change is made, so a duplicate-attribute error leaves every tree
     * untouched. Every key must be a MutableNodeInfo, or the cast fails.
     */
    private void finalCheck() throws XPathException {
        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo) e.getKey();
            checkAttributeActions(element, e.getValue());
            affectedTrees.add((MutableNodeInfo) element.getRoot());
        }
    }

    /**
     * Execute all the modifications held in this PendingUpdateList.
     * @param context the dynamic context
     * @param validationMode the validation mode to apply to the affected trees after updating
     */

    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {

        finalCheck();

        // Phases 0 to 5 run in order, then the attribute actions of every element, and phase 6
        // runs last of all.
        for (int phase=0; phase < 6; phase++) {
            Collection<PendingUpdateAction> list = lists[phase];
            if (list != null) {
                for (PendingUpdateAction action : list) {
                    action.apply(context, affectedTrees);
                }
            }
        }

        for (Map.Entry<NodeInfo, List<PendingUpdateAction>> e : attributeActions.entrySet()) {
            MutableNodeInfo element = (MutableNodeInfo)e.getKey();
            // Elements deleted by an earlier phase are skipped together with their attribute
            // actions.
            if (!element.isDeleted()) {
                applyAttributeActions(element, e.getValue());
                affectedTrees.add((MutableNodeInfo) element.getRoot());
            }
        }

        final Collection<PendingUpdateAction> list = lists[6];
        if (list != null) {
            for (PendingUpdateAction action : list) {
                    action.apply(context, affectedTrees);
            }
        }

        // Clear any key indexes and reset the indexes of any document affected by the updates

        for (MutableNodeInfo root : affectedTrees) {
            // Key indexes built on the old content would be stale. Only document roots have their
            // indexes cleared and reset.
            if (root instanceof MutableDocumentInfo) {
                context.getController().getKeyManager().clearDocumentIndexes((DocumentInfo)root);
                ((MutableDocumentInfo) root).resetIndexes();
            }
        }

        // If validation is required, validate any trees that have been modified

        if (validationMode == Validation.LAX || validationMode == Validation.STRICT) {
            // Validation runs only for lax or strict mode. It happens after the indexes are reset,
            // once per affected root.
            for (MutableNodeInfo root : affectedTrees) {
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }

    }

    /**
     * Check whether an element has duplicate attributes (after the actions on the attribute nodes
     * have taken their effect)
     * @param element the element in question
     * @param actions a list of actions (insert, delete, replace, rename) pending against attribute nodes
     * of this element
     * @throws XPathException if the check fails: specifically, if two attributes with the same
     * name exist at the end
     */

    private void checkAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) throws XPathException {
        // This simulates the final attribute names by counting them without touching the tree. For
        // example, an element with @a and @b where @a is renamed to b: a goes 1 to 0 and b goes 1
        // to 2, so the element fails with "two".
        Map<NodeName, Integer> names = new HashMap<NodeName, Integer>();
        AxisIterator attributes = element.iterateAxis(AxisInfo.ATTRIBUTE);
        while (true) {
            NodeInfo att = attributes.next();
            if (att == null) {
                break;
            }
            // Each existing attribute starts with a count of 1, since an element cannot already
            // hold two attributes with the same name.
            names.put(new NameOfNode(att), 1);
        }

        for (PendingUpdateAction action : actions) {
            if (action instanceof DeleteAction) {
                NameOfNode nameOfNode = new NameOfNode(action.getTargetNode());
                Integer countVal = names.get(nameOfNode);
                int count = (countVal == null ? 0 : countVal);
                // The guard stops counts going below zero, for example when the same attribute is
                // both deleted and replaced.
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
            } else if (action instanceof RenameAction) {
                // We're creating a conflict if we rename a @x to @y when @y already exists
                RenameAction ra = (RenameAction)action;
                NodeName nameOfNode = new NameOfNode(action.getTargetNode());
                Integer countVal = names.get(nameOfNode);
                int count = (countVal == null ? 0 : countVal);
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
                // The new name gains one even when the same rename leaves the old name at zero.
                nameOfNode = ra.getNewName();
                countVal = names.get(nameOfNode);
                count = (countVal == null ? 0 : countVal);
                names.put(nameOfNode, count+1);

            } else if (action instanceof ReplaceAttributeAction) {
                // We're creating a conflict if we replace a @x by a @y when @y already exists, or if
                // the replacement introduces two attributes with the same name
                NodeInfo target = ((ReplaceAttributeAction)action).getOldAttribute();
                NodeName nameOfNode = new NameOfNode(target);
                Integer countVal = names.get(nameOfNode);
                int count = (countVal == null ? 0 : countVal);
                if (count > 0) {
                    names.put(nameOfNode, count-1);
                }
                AttributeCollection newNodes = ((ReplaceAttributeAction)action).getNewAttributes();
                for (int i=0; i<newNodes.getLength(); i++) {
                    nameOfNode = newNodes.getNodeName(i);
                    countVal = names.get(nameOfNode);
                    count = (countVal == null ? 0 : countVal);
                    names.put(nameOfNode, count+1);
                }
            } else if (action instanceof InsertAttributeAction) {
                NodeName nameOfNode = ((InsertAttributeAction)action).getAttributeName();
                Integer countVal = names.get(nameOfNode);
                int count = (countVal == null ? 0 : countVal);
                names.put(nameOfNode, count+1);
            }
        }
        for (NodeName nn : names.keySet()) {
            int count = names.get(nn);
            // Only counts above 1 are errors. A count of 0 just means the attribute is gone.
            if (count > 1) {
                throw new XPathException("After applying all updates, the element at " + Navigator.getPath(element) +
                        " would have " + (count == 2 ? "two" : count) + " attributes named " + nn.getStructuredQName().getClarkName(), "XUDY0021");
            }
        }
    }

    /**
     * Execute all updates relating to the attributes of a specific element
     * @param element the node whose attributes are to be modified
     * @param actions a list of actions (insert, delete, replace, rename) pending against attribute nodes
     * of this element
     */

    private void applyAttributeActions(MutableNodeInfo element, List<PendingUpdateAction> actions) {

        // Deletes are processed first
        
        for (PendingUpdateAction action : actions) {

            // Deletes run first so that names they free are available to the renames and additions
            // that follow.
            if (action instanceof DeleteAction) {
                ((MutableNodeInfo)action.getTargetNode()).delete();
            }
        }

        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                NodeInfo target = ((ReplaceAttributeAction)action).getOldAttribute();
                ((MutableNodeInfo)target).delete();
            }
        }

        // Renames are applied before the replacement and inserted attributes are added.

        Map<MutableNodeInfo, NodeName> pendingRenames = null;
        // If the target name is still in use, the attribute first takes a temporary name: the
        // local part plus the lowest unused number, keeping the prefix and URI. For example, @x
        // renamed to y while @y exists becomes @y1, or @y2 if @y1 exists too.
        for (PendingUpdateAction action : actions) {
            if (action instanceof RenameAction) {
                NodeName nc = ((RenameAction)action).getNewName();
                NodeName newName = null;
                if (element.getAttributeValue(nc.getURI(), nc.getLocalPart()) != null) {
                    // There's a temporary name conflict, which we need to avoid.
                    // Rename it to something unused
                    int n = 1;
                    // The loop always ends, because the element has only finitely many attributes.
                    while (true) {
                        String candidate = nc.getLocalPart() + n;
                        if (element.getAttributeValue(nc.getURI(), candidate) == null) {
                            newName = new FingerprintedQName(nc.getPrefix(), nc.getURI(), candidate);
                            break;
                        } else {
                            n++;
                        }
                    }
                    if (pendingRenames == null) {
                        pendingRenames = new HashMap<MutableNodeInfo, NodeName>();
                    }
                    pendingRenames.put((MutableNodeInfo)action.getTargetNode(), nc);
                    nc = newName;
                }
                ((MutableNodeInfo)action.getTargetNode()).rename(nc);
            }
        }

        // Once all the renames have freed their names, each temporarily named attribute takes its
        // intended name.
        if (pendingRenames != null) {
            for (Map.Entry<MutableNodeInfo, NodeName> e : pendingRenames.entrySet()) {
                e.getKey().rename(e.getValue());
            }
        }

        // Replacement attributes are added only after the deletions and renames, so they cannot
        // clash with names that are being removed.
        for (PendingUpdateAction action : actions) {
            if (action instanceof ReplaceAttributeAction) {
                AttributeCollection content = ((ReplaceAttributeAction)action).getNewAttributes();
                for (int i=0; i<content.getLength(); i++) {
                    element.addAttribute(content.getNodeName(i), content.getTypeAnnotation(i), content.getValue(i), 0);
                }
            }
        }

        for (PendingUpdateAction action : actions) {
            if (action instanceof InsertAttributeAction) {
                InsertAttributeAction insertAction = (InsertAttributeAction)action;
                element.addAttribute(insertAction.getAttributeName(),
                        insertAction.getNewTypeCode(),
                        insertAction.getNewStringValue(), 0);
            }
        }

        // Finally, set the element's type annotation to xs:untyped

        element.removeTypeAnnotation();

    }

    /**
     * Get the set of all documents affected by updates in this PUL. The implementation will
     * only return the roots of MUTABLE trees. So if no mutable trees are involved in the
     * PUL, an empty set will be returned.
     * @return the set of all roots of mutable trees affected by this PUL
     */

    public Set<MutableNodeInfo> getAffectedTrees() {
        // This returns the live set itself, so changes made by a caller also change this list's
        // set.
        return affectedTrees;
    }

}
