package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;

/**
 * A PatternFinder for a key made by the optimizer from a path expression: the nodes indexed in a
 * document are those that the path selects, starting from the document node.
 */
public class PathFinder implements PatternFinder {

    private Expression path;

    /**
     * Create a PathFinder
     * @param path the path expression, evaluated with the document node as context item
     */

    public PathFinder(Expression path) {
        this.path = path;
    }

    /**
     * Get the path expression that selects the nodes
     * @return the path expression
     */

    public Expression getSelectionExpression() {
        return path;
    }

    /**
     * Select the nodes of a document: the result of the path with the document node as context item
     */

    public SequenceIterator<? extends NodeInfo> selectNodes(DocumentInfo doc, XPathContext context) throws XPathException {
        // A new minor context is used so that setting the focus leaves the caller's context
        // unchanged.
        XPathContextMinor c2 = context.newMinorContext();
        UnfailingIterator focus = SingletonIterator.makeIterator(doc);
        // The iterator is advanced onto the document node so that the node becomes the current
        // context item; without this the path has no context item.
        focus.next();
        c2.setCurrentIterator(focus);
        // The cast relies on the path selecting only nodes.
        return (SequenceIterator<? extends NodeInfo>) path.iterate(c2);
    }

    public String toString() {
        return path.toString();
    }
}
