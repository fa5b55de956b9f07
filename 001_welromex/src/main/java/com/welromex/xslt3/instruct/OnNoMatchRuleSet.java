package com.welromex.xslt3.instruct;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.Location;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

/**
 * The built-in template rules that an xsl:mode declaration selects with on-no-match, for the values
 * the open-source engine does not itself provide: deep-copy (copy the item whole), deep-skip (do
 * nothing), fail (a dynamic error) and shallow-copy (copy a node without its content, applying
 * templates in the same mode to its attributes and children).
 */

public class OnNoMatchRuleSet implements BuiltInRuleSet {

    /**
     * There is one shared instance per action, and getInstance hands it out. The constructor is
     * private, so these four are the only instances.
     */
    private static final OnNoMatchRuleSet DEEP_COPY_RULES = new OnNoMatchRuleSet(DEEP_COPY);
    private static final OnNoMatchRuleSet DEEP_SKIP_RULES = new OnNoMatchRuleSet(DEEP_SKIP);
    private static final OnNoMatchRuleSet FAIL_RULES = new OnNoMatchRuleSet(FAIL);
    private static final OnNoMatchRuleSet SHALLOW_COPY_RULES = new OnNoMatchRuleSet(SHALLOW_COPY);

    private int action;

    private OnNoMatchRuleSet(int action) {
        this.action = action;
    }

    /**
     * Get the rule set for an action
     * @param action one of {@link #DEEP_COPY}, {@link #DEEP_SKIP}, {@link #FAIL}, {@link #SHALLOW_COPY}
     * @return the rule set
     */

    public static OnNoMatchRuleSet getInstance(int action) {
        switch (action) {
            case DEEP_COPY:
                return DEEP_COPY_RULES;
            case DEEP_SKIP:
                return DEEP_SKIP_RULES;
            case FAIL:
                return FAIL_RULES;
            case SHALLOW_COPY:
                return SHALLOW_COPY_RULES;
            default:
                // Any other action code is rejected, so the default branch of process is reached
                // only for SHALLOW_COPY.
                throw new IllegalArgumentException("No built-in rule set for action " + action);
        }
    }

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams,
                        XPathContext context, int locationId) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        switch (action) {
            case DEEP_SKIP:
                // Nothing is written, and the node's descendants are not visited.
                return;
            case FAIL: {
                XPathException err = new XPathException("No template rule matches the item " +
                        (item instanceof NodeInfo ? ((NodeInfo) item).getDisplayName() : item.getStringValue()) +
                        " in a mode declared with on-no-match='fail'", "XTDE0555");
                err.setXPathContext(context);
                throw err;
            }
            case DEEP_COPY:
                out.append(item, locationId, NodeInfo.ALL_NAMESPACES);
                return;
            default:
                // Items that are not nodes have no content to walk, so they are copied as they
                // are.
                if (!(item instanceof NodeInfo)) {
                    out.append(item, locationId, NodeInfo.ALL_NAMESPACES);
                    return;
                }
                NodeInfo node = (NodeInfo) item;
                switch (node.getNodeKind()) {
                    case Type.DOCUMENT:
                        out.startDocument(0);
                        applyTemplates(node.iterateAxis(AxisInfo.CHILD), parameters, tunnelParams, context, locationId);
                        out.endDocument();
                        return;
                    case Type.ELEMENT:
                        // Only the name is copied, and the element is untyped. Attributes go
                        // through template rules and must be written before startContent, so they
                        // are handled ahead of the children.
                        out.startElement(new NameOfNode(node), Untyped.getInstance(), locationId, 0);
                        NamespaceIterator.sendNamespaces(node, out);
                        applyTemplates(node.iterateAxis(AxisInfo.ATTRIBUTE), parameters, tunnelParams, context, locationId);
                        out.startContent();
                        applyTemplates(node.iterateAxis(AxisInfo.CHILD), parameters, tunnelParams, context, locationId);
                        out.endElement();
                        return;
                    default:
                        // Text, comment, processing-instruction, attribute and namespace nodes
                        // have no children, so they are copied whole.
                        out.append(node, locationId, NodeInfo.ALL_NAMESPACES);
                }
        }
    }

    private static void applyTemplates(SequenceIterator iter, ParameterSet parameters, ParameterSet tunnelParams,
                                       XPathContext context, int locationId) throws XPathException {
        XPathContextMajor c2 = context.newContext();
        // The new major context marks the call as coming from a built-in template; the mode is the
        // caller's current mode.
        c2.setOriginatingConstructType(Location.BUILT_IN_TEMPLATE);
        c2.setCurrentIterator(iter);
        TailCall tc = c2.getCurrentMode().applyTemplates(parameters, tunnelParams, c2, locationId);
        // applyTemplates can return a tail call. It must be run until none is left, or part of the
        // output is never produced.
        while (tc != null) {
            tc = tc.processLeavingTail();
        }
    }

    public int getDefaultAction(int nodeKind) {
        // This matches process: under shallow-copy, nodes other than documents and elements are
        // copied whole.
        if (action == SHALLOW_COPY) {
            return (nodeKind == Type.DOCUMENT || nodeKind == Type.ELEMENT) ? SHALLOW_COPY : DEEP_COPY;
        }
        return action;
    }
}
