package com.welromex.stream;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tree.tiny.TinyBuilder;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Document projection: the Projector passes on only the nodes that an expression can reach
 */
public class ProjectorTest {

    private Configuration config = new Configuration();

    /**
     * Build the document from the text through a Projector for the paths that the expression reads
     */
    private NodeInfo project(XPathExpression exp, String xml) throws Exception {
        // The path map rooted at the context document holds every path the expression can reach,
        // and the Projector passes on only the nodes along those paths.
        PathMap.PathMapRoot root = new PathMap(exp.getInternalExpression()).getContextDocumentRoot();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        Projector projector = new Projector(root, builder);
        // The Projector needs the same pipeline configuration as the builder before any event is
        // sent.
        projector.setPipelineConfiguration(pipe);
        Sender.send(new StreamSource(new StringReader(xml)), projector, new ParseOptions());
        return builder.getCurrentRoot();
    }

    @Test
    public void onlyReachableNodesAreBuilt() throws Exception {
        XPathExpression exp = new XPathEvaluator(config).createExpression("count(/items/item/b)");
        NodeInfo doc = project(exp, "<items><item a='1'>x<b>y</b><c/></item><other><b/></other></items>");
        // The attribute, the text x, c and the other branch are dropped; b stays, but empty, since
        // count needs only its existence. The XML declaration and whitespace are stripped before
        // comparing.
        assertEquals("<items><item><b/></item></items>", QueryResult.serialize(doc).replaceAll("<\\?xml[^>]*>|\\s", ""));
    }

    @Test
    public void returnedElementKeepsItsAttributesCommentsAndInstructions() throws Exception {
        String xml = "<lib><book id='1'><title>B</title></book><mag id='3'><!--c--><?p x?><title>M</title></mag></lib>";
        XPathExpression exp = new XPathEvaluator(config).createExpression("/lib/mag");
        NodeInfo whole = config.buildDocument(new StreamSource(new StringReader(xml)));
        // The expected result comes from the whole, unprojected document, so the projected result
        // must match it exactly.
        String expected = QueryResult.serialize((NodeInfo) exp.evaluateSingle(exp.createDynamicContext(whole)));
        // This confirms the expected text really holds the attribute, comment and instruction, so
        // the equality below tests all three.
        assertTrue(expected, expected.contains("<mag id=\"3\"><!--c--><?p x?>"));
        assertEquals(expected, QueryResult.serialize((NodeInfo) exp.evaluateSingle(exp.createDynamicContext(project(exp, xml)))));
    }
}
