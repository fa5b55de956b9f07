package com.welromex.stream;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Document projection: the Projector passes on only the nodes that an expression can reach
 */
public class ProjectorTest {

    @Test
    public void onlyReachableNodesAreBuilt() throws Exception {
        Configuration config = new Configuration();
        Expression exp = new XPathEvaluator(config).createExpression("count(/items/item/b)").getInternalExpression();
        PathMap map = new PathMap(exp);
        PathMap.PathMapRoot root = map.getContextDocumentRoot();

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        Projector projector = new Projector(root, builder);
        projector.setPipelineConfiguration(pipe);
        Sender.send(new StreamSource(new StringReader(
                "<items><item a='1'>x<b>y</b><c/></item><other><b/></other></items>")), projector, new ParseOptions());
        NodeInfo doc = builder.getCurrentRoot();
        assertEquals("<items><item><b/></item></items>", QueryResult.serialize(doc).replaceAll("<\\?xml[^>]*>|\\s", ""));
    }
}
