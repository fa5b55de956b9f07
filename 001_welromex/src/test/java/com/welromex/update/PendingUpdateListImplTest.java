package com.welromex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.SingletonItem;

import org.junit.Test;

/**
 * XQuery Update behind the licence check: the updating expressions are built directly, evaluated
 * into a PendingUpdateListImpl, and applied to a mutable (linked) tree.
 */

public class PendingUpdateListImplTest {

    private static Configuration linkedTreeConfig() {
        Configuration config = new EnterpriseConfiguration();
        config.setTreeModel(Builder.LINKED_TREE);
        return config;
    }

    private static NodeInfo child(NodeInfo parent, int n) {
        AxisIterator children = parent.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child = children.next();
        for (int i = 0; i < n; i++) {
            child = children.next();
        }
        return child;
    }

    private static Expression node(NodeInfo node) {
        return Literal.makeLiteral(new SingletonItem<NodeInfo>(node));
    }

    private static String serialize(NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        QueryResult.serialize(node, new StreamResult(sw), props);
        return sw.toString();
    }

    @Test
    public void updatesAreAppliedToTree() throws XPathException {
        Configuration config = linkedTreeConfig();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b>1</b><c/><d x='1'/><f/></a>")));
        DocumentInfo other = config.buildDocument(new StreamSource(new StringReader("<g>new</g>")));
        NodeInfo a = child(doc, 0);
        XPathContext context = new Controller(config).newXPathContext();
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);

        new ReplaceValueExpression(node(child(a, 0)), new StringLiteral("2")).evaluatePendingUpdates(context, pul);
        new DeleteExpression(node(child(a, 1))).evaluatePendingUpdates(context, pul);
        new RenameExpression(node(child(a, 2)), new StringLiteral("e"), new InscopeNamespaceResolver(a), "")
                .evaluatePendingUpdates(context, pul);
        new ReplaceNodeExpression(node(child(a, 3)), node(child(other, 0)), Validation.STRIP)
                .evaluatePendingUpdates(context, pul);
        new InsertExpression(new StringLiteral("last"), node(a), Token.LAST_INTO, Validation.STRIP, true, true)
                .evaluatePendingUpdates(context, pul);
        pul.apply(context, Validation.SKIP);

        assertEquals("<a><b>2</b><e x=\"1\"/><g>new</g>last</a>", serialize(doc));
        assertTrue(pul.getAffectedTrees().contains(doc));
    }

    @Test
    public void conflictingUpdatesAreRejected() throws XPathException {
        Configuration config = linkedTreeConfig();
        DocumentInfo doc = config.buildDocument(new StreamSource(new StringReader("<a><b/></a>")));
        NodeInfo b = child(child(doc, 0), 0);
        XPathContext context = new Controller(config).newXPathContext();
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        RenameExpression rename = new RenameExpression(node(b), new StringLiteral("x"),
                new InscopeNamespaceResolver(b), "");
        rename.evaluatePendingUpdates(context, pul);
        try {
            rename.evaluatePendingUpdates(context, pul);
            fail();
        } catch (XPathException e) {
            assertEquals("XUDY0015", e.getErrorCodeLocalPart());
        }
        ReplaceValueExpression replace = new ReplaceValueExpression(node(b), new StringLiteral("v"));
        replace.evaluatePendingUpdates(context, pul);
        try {
            replace.evaluatePendingUpdates(context, pul);
            fail();
        } catch (XPathException e) {
            assertEquals("XUDY0017", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void updatingQueryIsRefusedWithoutLicence() throws Exception {
        XQueryCompiler compiler = new Processor(new EnterpriseConfiguration()).newXQueryCompiler();
        compiler.setUpdatingEnabled(true);
        try {
            compiler.compile("delete node /a/b");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("XQuery Update"));
        }
    }
}
