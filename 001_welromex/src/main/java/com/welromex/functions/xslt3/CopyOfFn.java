package com.welromex.functions.xslt3;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements the XSLT 3.0 function copy-of() and copy-of($node): a deep copy of the node (by default
 * the context item), with its in-scope namespaces and type annotations, in a new tree of which it is
 * the root.
 */
public class CopyOfFn extends SystemFunctionCall {

    public ItemType getItemType(TypeHierarchy th) {
        return argument.length == 0 ? super.getItemType(th) : argument[0].getItemType(th);
    }

    /**
     * A new node is made on each call
     */
    public int computeSpecialProperties() {
        return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        NodeInfo node;
        if (argument.length == 0) {
            node = getDefaultArgumentNode(context, new Sequence[0], "copy-of()");
        } else {
            node = (NodeInfo) argument[0].evaluateItem(context);
        }
        return node == null ? null : copy(node, context.getConfiguration());
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = getDefaultArgumentNode(context, arguments, "copy-of()");
        return node == null ? EmptySequence.getInstance() : copy(node, context.getConfiguration());
    }

    /**
     * Make a deep copy of a node as the root of a new tree
     * @param node the node to copy
     * @param config the configuration
     * @return the copy
     * @throws XPathException if copying fails
     */
    public static NodeInfo copy(NodeInfo node, Configuration config) throws XPathException {
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
            case Type.ELEMENT: {
                TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
                builder.setSystemId(node.getBaseURI());
                builder.open();
                node.copy(builder, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, 0);
                builder.close();
                return builder.getCurrentRoot();
            }
            default: {
                // attributes, text, comments, processing instructions and namespaces have no
                // children: a parentless node with the same name and value
                Orphan o = new Orphan(config);
                o.setNodeKind((short) node.getNodeKind());
                if (node.getNodeKind() != Type.TEXT && node.getNodeKind() != Type.COMMENT) {
                    o.setNodeName(new NameOfNode(node));
                }
                o.setStringValue(node.getStringValueCS());
                o.setTypeAnnotation(node.getSchemaType());
                o.setSystemId(node.getSystemId());
                return o;
            }
        }
    }
}
