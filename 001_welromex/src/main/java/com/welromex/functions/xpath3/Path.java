package com.welromex.functions.xpath3;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function path() and path($node): a path expression that selects the node
 * from the root of its tree, for example /Q{}doc[1]/Q{}p[2]/@id. Where the root is not a document
 * node the path starts with Q{http://www.w3.org/2005/xpath-functions}root().
 */
public class Path extends SystemFunctionCall {

    public int getIntrinsicDependencies() {
        return argument.length == 0 ? StaticProperty.DEPENDS_ON_CONTEXT_ITEM : super.getIntrinsicDependencies();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        NodeInfo node;
        if (argument.length == 0) {
            node = getDefaultArgumentNode(context, new Sequence[0], "path()");
        } else {
            node = (NodeInfo) argument[0].evaluateItem(context);
        }
        return node == null ? null : new StringValue(makePath(node));
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = getDefaultArgumentNode(context, arguments, "path()");
        return node == null ? EmptySequence.getInstance() : new StringValue(makePath(node));
    }

    /**
     * Make the path of a node
     * @param node the node
     * @return the path
     */
    public static String makePath(NodeInfo node) {
        NodeInfo parent = node.getParent();
        if (parent == null) {
            return node.getNodeKind() == Type.DOCUMENT ? "/" : "Q{" + NamespaceConstant.FN + "}root()";
        }
        String pre = makePath(parent);
        if (!pre.endsWith("/")) {
            pre = pre + "/";
        }
        switch (node.getNodeKind()) {
            case Type.ELEMENT:
                return pre + "Q{" + node.getURI() + "}" + node.getLocalPart() +
                        "[" + position(node, new NameTest(node)) + "]";
            case Type.ATTRIBUTE:
                if (node.getURI().length() == 0) {
                    return pre + "@" + node.getLocalPart();
                }
                return pre + "@Q{" + node.getURI() + "}" + node.getLocalPart();
            case Type.TEXT:
                return pre + "text()[" + position(node, NodeKindTest.TEXT) + "]";
            case Type.COMMENT:
                return pre + "comment()[" + position(node, NodeKindTest.COMMENT) + "]";
            case Type.PROCESSING_INSTRUCTION:
                return pre + "processing-instruction(" + node.getLocalPart() + ")[" +
                        position(node, new NameTest(node)) + "]";
            case Type.NAMESPACE:
                if (node.getLocalPart().length() == 0) {
                    return pre + "namespace::*[Q{" + NamespaceConstant.FN + "}local-name()=\"\"]";
                }
                return pre + "namespace::" + node.getLocalPart();
            default:
                return pre;
        }
    }

    /**
     * The position of a node among its siblings that pass a test, counting from one
     */
    private static int position(NodeInfo node, NodeTest test) {
        int pos = 1;
        AxisIterator preceding = node.iterateAxis(AxisInfo.PRECEDING_SIBLING, test);
        while (preceding.next() != null) {
            pos++;
        }
        return pos;
    }
}
