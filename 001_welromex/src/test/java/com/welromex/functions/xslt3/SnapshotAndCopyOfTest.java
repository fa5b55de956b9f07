package com.welromex.functions.xslt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SingletonItem;

import org.junit.Test;

/**
 * The XSLT 3.0 functions copy-of() and snapshot(). XSLT 3.0 is licence-gated, so the calls are
 * built directly from their registered signatures (StandardFunctionsPE) and evaluated.
 */
public class SnapshotAndCopyOfTest {

    private final Configuration config = new Configuration();
    private final XPathContext context = new Controller(config).newXPathContext();

    static {
        com.welromex.functions.StandardFunctionsPE.init();
    }

    private NodeInfo call(String name, NodeInfo node) throws XPathException {
        Expression call = SystemFunctionCall.makeSystemFunction(name, new Expression[]{Literal.makeLiteral(new SingletonItem(node))});
        return (NodeInfo) call.evaluateItem(context);
    }

    @Test
    public void copyAndSnapshot() throws XPathException {
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader(
                "<a x='1'><b><c>text</c></b><d/></a>")));
        NodeInfo a = doc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        NodeInfo b = a.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        NodeInfo c = b.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();

        // copy-of: a new parentless tree with the same content
        NodeInfo copy = call("copy-of", b);
        assertFalse(copy.isSameNodeInfo(b));
        assertEquals(null, copy.getParent());
        assertEquals("b text", copy.getLocalPart() + " " + copy.getStringValue());

        // snapshot: the copy keeps copies of its ancestors with their attributes, but no siblings
        NodeInfo snap = call("snapshot", c);
        assertEquals("c text", snap.getLocalPart() + " " + snap.getStringValue());
        NodeInfo snapA = snap.getParent().getParent();
        assertEquals("a 1 text", snapA.getLocalPart() + " " + snapA.getAttributeValue("", "x") + " " + snapA.getStringValue());
        assertEquals(NodeKindTest.DOCUMENT.getPrimitiveType(), snapA.getParent().getNodeKind());

        // an attribute is found on its copied parent
        NodeInfo att = call("snapshot", a.iterateAxis(AxisInfo.ATTRIBUTE).next());
        assertEquals("x=1 a", att.getLocalPart() + "=" + att.getStringValue() + " " + att.getParent().getLocalPart());
    }
}
