package com.welromex.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action representing the effect of a call on fn:put(): the node is serialized
 * as XML to the given URI once all the other updates have been applied.
 */

public class PutAction extends PendingUpdateAction {

    /**
     * Apply phase of put actions: the last list, after every other update.
     */

    public static final int PHASE = 6;

    /**
     * The node is read only when apply() runs, so the serialized form reflects every update
     * applied in the earlier phases.
     */
    private NodeInfo node;
    private String uri;

    /**
     * Create a PutAction
     * @param node the document or element node to be written
     * @param uri the absolute URI of the destination
     */

    public PutAction(NodeInfo node, String uri) {
        this.node = node;
        this.uri = uri;
    }

    /**
     * Apply the pending update action: serialize the node to the destination URI
     * @param context the XPath evaluation context
     * @param affectedRootSet set of root nodes affected by the updates (a put changes no tree)
     * @throws XPathException if the node cannot be written to the URI (FOUP0002)
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // Only the output method is set; every other serialization property takes the serializer's
        // default.
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        try {
            // StreamResult(String) treats the string as a system ID, so uri must be a URI rather
            // than a plain file path.
            QueryResult.serialize(node, new StreamResult(uri), props, context.getConfiguration());
        } catch (XPathException err) {
            // Every serialization failure is reported under the single code FOUP0002, and the
            // original message is kept in the text.
            XPathException e2 = new XPathException("fn:put() failed to write to " + uri + ": " + err.getMessage(), "FOUP0002");
            e2.setLocator(getOriginator());
            throw e2;
        }
    }

    /**
     * Get the target node of the update action
     * @return the node to be written
     */

    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Get the apply phase of this action
     * @return {@link #PHASE}
     */

    public int getApplyPhase() {
        return PHASE;
    }
}
