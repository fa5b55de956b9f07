package com.welromex.functions.xslt3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements the XSLT 3.0 function snapshot() and snapshot($node): a deep copy of the node (by
 * default the context item) placed in a copy of its ancestors, each ancestor copied with its name,
 * namespaces and attributes but with the copied node as its only child. The result is the copy of
 * the node, so navigation upwards from it sees the copied ancestors.
 */
public class SnapshotFn extends SystemFunctionCall {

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
            node = getDefaultArgumentNode(context, new Sequence[0], "snapshot()");
        } else {
            node = (NodeInfo) argument[0].evaluateItem(context);
        }
        return node == null ? null : snapshot(node, context.getConfiguration());
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = getDefaultArgumentNode(context, arguments, "snapshot()");
        return node == null ? EmptySequence.getInstance() : snapshot(node, context.getConfiguration());
    }

    private static NodeInfo snapshot(NodeInfo node, Configuration config) throws XPathException {
        if (node.getParent() == null) {
            return CopyOfFn.copy(node, config);
        }
        List<NodeInfo> ancestors = new ArrayList<NodeInfo>();
        for (NodeInfo a = node.getParent(); a != null; a = a.getParent()) {
            ancestors.add(0, a);
        }
        boolean isAttribute = node.getNodeKind() == Type.ATTRIBUTE || node.getNodeKind() == Type.NAMESPACE;

        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        builder.setSystemId(ancestors.get(0).getBaseURI());
        builder.open();
        for (NodeInfo a : ancestors) {
            if (a.getNodeKind() == Type.DOCUMENT) {
                builder.startDocument(0);
            } else {
                builder.startElement(new NameOfNode(a), a.getSchemaType(), 0, 0);
                Iterator<NamespaceBinding> namespaces = NamespaceIterator.iterateNamespaces(a);
                while (namespaces.hasNext()) {
                    builder.namespace(namespaces.next(), 0);
                }
                AxisIterator atts = a.iterateAxis(AxisInfo.ATTRIBUTE);
                NodeInfo att;
                while ((att = atts.next()) != null) {
                    builder.attribute(new NameOfNode(att), (SimpleType) att.getSchemaType(),
                            att.getStringValueCS(), 0, 0);
                }
                builder.startContent();
            }
        }
        if (!isAttribute) {
            node.copy(builder, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, 0);
        }
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (ancestors.get(i).getNodeKind() == Type.DOCUMENT) {
                builder.endDocument();
            } else {
                builder.endElement();
            }
        }
        builder.close();

        // Walk down the copied ancestors, each of which has one child, to the copy of the node
        NodeInfo copy = builder.getCurrentRoot();
        for (int i = 1; i < ancestors.size(); i++) {
            copy = copy.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        }
        if (node.getNodeKind() == Type.ATTRIBUTE) {
            return copy.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(node)).next();
        } else if (node.getNodeKind() == Type.NAMESPACE) {
            return copy.iterateAxis(AxisInfo.NAMESPACE, new NameTest(node)).next();
        }
        return copy.iterateAxis(AxisInfo.CHILD).next();
    }
}
