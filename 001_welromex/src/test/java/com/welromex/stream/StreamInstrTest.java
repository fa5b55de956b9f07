package com.welromex.stream;

import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.BooleanValue;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The xsl:stream instruction and the streaming copy, built directly (behind the licence check)
 */
public class StreamInstrTest {

    private EnterpriseConfiguration config = new EnterpriseConfiguration();
    private String uri;

    @Before
    public void writeInput() throws Exception {
        File f = File.createTempFile("stream", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("<items><item a='1'><b>y</b></item><item a='2'/><item a='3'><b>z</b></item></items>");
        w.close();
        uri = f.toURI().toString();
    }

    @Test
    public void streamInstructionEvaluatesBodyOverStreamedDocument() throws Exception {
        XPathEvaluator ev = new XPathEvaluator(config);
        IndependentContext ic = (IndependentContext) ev.getStaticContext();
        ic.setRequiredContextItemType(NodeKindTest.DOCUMENT);
        Expression body = ev.createExpression("count(items/item[@a > 1])").getInternalExpression();
        StreamInstr instr = new StreamInstr(new StringLiteral(uri), body);
        instr.setContainer(body.getContainer());
        ExpressionVisitor visitor = ExpressionVisitor.make(ic, body.getExecutable());
        ExpressionVisitor.ContextItemType none = new ExpressionVisitor.ContextItemType(AnyItemType.getInstance(), true);
        Expression exp = visitor.optimize(visitor.typeCheck(instr, none), none);

        XPathContextMajor context = new Controller(config).newXPathContext();
        SequenceOutputter out = new SequenceOutputter(context.getController().makePipelineConfiguration());
        context.setReceiver(out);
        exp.process(context);
        assertEquals("2", out.getFirstItem().getStringValue());
    }

    @Test
    public void streamingCopyDeliversCopiesThroughConduit() throws Exception {
        XPathEvaluator ev = new XPathEvaluator(config);
        ((IndependentContext) ev.getStaticContext()).setRequiredContextItemType(NodeKindTest.DOCUMENT);
        Expression select = ev.createExpression("items/item/b").getInternalExpression();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(select, config, new ArrayList<String>());
        Expression doc = SystemFunctionCall.makeSystemFunction("doc", new Expression[]{new StringLiteral(uri)});
        StreamingCopy copy = new StreamingCopy(doc, pattern, Literal.makeLiteral(BooleanValue.TRUE));
        copy.setContainer(select.getContainer());

        XPathContextMajor context = new Controller(config).newXPathContext();
        SequenceIterator iter = copy.iterate(context);
        List<String> values = new ArrayList<String>();
        Item item;
        while ((item = iter.next()) != null) {
            values.add(item.getStringValue());
        }
        assertEquals("[y, z]", values.toString());
    }
}
