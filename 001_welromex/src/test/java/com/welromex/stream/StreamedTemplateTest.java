package com.welromex.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.expr.ee.OptimizerEE;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.style.StylesheetModule;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Streamed template rules, behind the licence check: template rules compiled by the XSLT 2.0
 * compiler are inverted with TemplateInversion into a mode of their own, and a document is pushed
 * through the configuration's streaming transformer, so no tree of it is ever built.
 */
public class StreamedTemplateTest {

    private static final String DOC =
            "<items><item a='1'>x<b>y</b></item><item a='2'>z</item><other>q</other></items>";

    private EnterpriseConfiguration config = new EnterpriseConfiguration();

    /**
     * Compile the template rules (named t1, t2 ...), invert them into a new mode, and run the mode
     * over the streamed document
     */
    private String stream(String templates) throws Exception {
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                templates + "</xsl:stylesheet>";
        PreparedStylesheet pss = new Processor(config).newXsltCompiler()
                .compile(new StreamSource(new StringReader(xsl))).getUnderlyingCompiledStylesheet();
        Mode mode = new Mode(Mode.UNNAMED_MODE, Mode.UNNAMED_MODE_NAME);
        Template t;
        for (int i = 1; (t = pss.getNamedTemplate(new StructuredQName("", "", "t" + i))) != null; i++) {
            TemplateInversion inv = new TemplateInversion(t, config);
            inv.setStackFrame(t.getStackFrameMap());
            inv.invert();
            mode.addRule(t.getMatchPattern(), inv, new StylesheetModule(null, 0), 0.0, true);
        }

        Controller controller = (Controller) pss.newTransformer();
        XPathContextMajor context = controller.newXPathContext();
        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        Receiver serializer = config.getSerializerFactory().getReceiver(new StreamResult(sw), pipe, props);
        context.changeOutputDestination(serializer, null);
        SequenceReceiver out = context.getReceiver();
        out.open();

        // the configuration's streaming transformer: a WatchManager whose first watch applies the
        // mode to the document node
        Receiver streamer = config.makeStreamingTransformer(context, mode);
        Sender.send(new StreamSource(new StringReader(DOC)), streamer, new ParseOptions());
        out.close();
        return sw.toString();
    }

    @Test
    public void templateRulesRunOverStreamedDocument() throws Exception {
        // count() of children, an attribute value template, apply-templates to the children and
        // the built-in rule for the text of <other>
        assertEquals("<all><r n=\"1\">1</r><r n=\"2\">0</r>q</all>", stream(
                "<xsl:template match='items' name='t1'><all><xsl:apply-templates mode='#current'/></all></xsl:template>" +
                "<xsl:template match='item' name='t2'><r n='{@a}'><xsl:value-of select='count(b)'/></r></xsl:template>"));
    }

    @Test
    public void copyOfForEachAndStringValue() throws Exception {
        assertEquals("<out><b>y</b></out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:copy-of select='item/b'/></out></xsl:template>"));
        // a positional step, matched by counting the siblings seen so far
        assertEquals("<out>2</out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:value-of select='item[2]/@a'/></out></xsl:template>"));
        assertEquals("<out><i a=\"1\">xy</i><i a=\"2\">z</i></out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:for-each select='item'>" +
                "<i a='{@a}'><xsl:value-of select='.'/></i></xsl:for-each></out></xsl:template>"));
        assertEquals("<out>xyzq</out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:value-of select='string(.)'/></out></xsl:template>"));
    }

    @Test
    public void shallowCopyAndConditional() throws Exception {
        assertEquals("<out><item>xy</item><item>z</item></out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:apply-templates select='item' mode='#current'/></out></xsl:template>" +
                "<xsl:template match='item' name='t2'><xsl:copy><xsl:apply-templates mode='#current'/></xsl:copy></xsl:template>"));
        assertEquals("<one>xy</one><other/>q", stream(
                "<xsl:template match='item' name='t1'><xsl:choose><xsl:when test='@a = 1'><one><xsl:value-of select='.'/></one></xsl:when>" +
                "<xsl:otherwise><other/></xsl:otherwise></xsl:choose></xsl:template>"));
    }

    @Test
    public void nonStreamableTemplateIsReportedWithReason() throws Exception {
        try {
            // both value-of instructions read the children of the context node
            stream("<xsl:template match='items' name='t1'><out><xsl:value-of select='item/@a'/>" +
                    "<xsl:value-of select='item/b'/></out></xsl:template>");
            fail("expected SXST0060");
        } catch (XPathException e) {
            assertEquals("SXST0060", e.getErrorCodeLocalPart());
            assertTrue(e.getMessage(), e.getMessage().contains("More than one operand"));
        }
    }

    @Test
    public void streamabilityDecision() throws Exception {
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template match='item[@a]' name='good'><r><xsl:value-of select='count(b)'/></r></xsl:template>" +
                "<xsl:template match='item' name='bad'><r><xsl:value-of select='following::b'/></r></xsl:template>" +
                "<xsl:template match='item[b]' name='pred'><r/></xsl:template>" +
                "</xsl:stylesheet>";
        PreparedStylesheet pss = new Processor(config).newXsltCompiler()
                .compile(new StreamSource(new StringReader(xsl))).getUnderlyingCompiledStylesheet();
        List<String> reasons = new ArrayList<String>();
        assertTrue(Streamability.isActuallyStreamable(
                pss.getNamedTemplate(new StructuredQName("", "", "good")), false, reasons));
        assertTrue(reasons.isEmpty());
        assertFalse(Streamability.isActuallyStreamable(
                pss.getNamedTemplate(new StructuredQName("", "", "bad")), false, reasons));
        assertTrue(reasons.toString(), reasons.get(0).contains("following axis"));
        // a predicate of the match pattern that reads the children is not motionless
        reasons.clear();
        assertFalse(Streamability.isActuallyStreamable(
                pss.getNamedTemplate(new StructuredQName("", "", "pred")), false, reasons));
        assertTrue(reasons.toString(), reasons.get(0).contains("not motionless"));
    }

    @Test
    public void noRewriteWhenTheVariableIsUsedInANestedPredicate() throws Exception {
        // in the predicate "." is the item filtered, not the item bound to $i
        XPathEvaluator ev = new XPathEvaluator(config);
        assertNull(Streamability.rewriteForExpressionAsMappingExpression((ForExpression) ev.createExpression(
                "for $i in //@a/number() return sum((1, 2, 3)[. = $i])").getInternalExpression()));
        assertNull(Streamability.rewriteQuantifiedExpressionAsFilterExpression((QuantifiedExpression) ev.createExpression(
                "some $i in //@a/number() satisfies exists((1, 2, 3)[. = $i])").getInternalExpression()));
    }

    /**
     * Run a stylesheet, which imports a module with a template rule for item, over a tree of the
     * document; then make its unnamed mode streamable, its template rules inverted by OptimizerEE as
     * those of a streamable mode are, and run it over the streamed document
     *
     * @return the tree result and the streamed result
     */
    private String[] treeAndStreamed(String templates) throws Exception {
        File imported = File.createTempFile("imported", ".xsl");
        imported.deleteOnExit();
        FileWriter w = new FileWriter(imported);
        w.write("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template match='item'><i><xsl:value-of select='.'/></i></xsl:template></xsl:stylesheet>");
        w.close();
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:import href='" + imported.toURI() + "'/>" + templates + "</xsl:stylesheet>";
        PreparedStylesheet pss = new Processor(config).newXsltCompiler()
                .compile(new StreamSource(new StringReader(xsl))).getUnderlyingCompiledStylesheet();
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        String[] results = new String[2];
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                Mode mode = pss.getRuleManager().getUnnamedMode();
                mode.setStreamable(true);
                mode.invertStreamableTemplates(new OptimizerEE(config));
            }
            Controller controller = (Controller) pss.newTransformer();
            controller.setOutputProperties(props);
            StringWriter sw = new StringWriter();
            controller.transform(new StreamSource(new StringReader(DOC)), new StreamResult(sw));
            results[i] = sw.toString();
        }
        return results;
    }

    @Test
    public void nextMatchApplyImportsAndNodeContent() throws Exception {
        // xsl:next-match from item[@a=1] to item, and xsl:apply-imports from there to the imported rule
        String[] r = treeAndStreamed(
                "<xsl:template match='item'><n a='{@a}'><xsl:apply-imports/></n></xsl:template>" +
                "<xsl:template match='item[@a=1]'><f><xsl:next-match/></f></xsl:template>");
        assertEquals("<f><n a=\"1\"><i>xy</i></n></f><n a=\"2\"><i>z</i></n>q", r[0]);
        assertEquals(r[0], r[1]);
        // a comment and an attribute whose content is made by templates applied to streamed nodes
        r = treeAndStreamed("<xsl:template match='items'><o><xsl:apply-templates/></o></xsl:template>" +
                "<xsl:template match='item'><i><xsl:attribute name='v'><xsl:apply-templates/></xsl:attribute></i></xsl:template>" +
                "<xsl:template match='other'><xsl:comment><xsl:apply-templates/></xsl:comment></xsl:template>");
        assertEquals("<o><i v=\"xy\"/><i v=\"z\"/><!--q--></o>", r[0]);
        assertEquals(r[0], r[1]);
    }

    @Test
    public void withParamValuesReachStreamedTemplates() throws Exception {
        // a template rule for selected leaf nodes
        assertEquals("<out><v>P</v><v>P</v></out>", stream(
                "<xsl:template match='items' name='t1'><out><xsl:apply-templates select='item/@a' mode='#current'>" +
                "<xsl:with-param name='p' select='\"P\"'/></xsl:apply-templates></out></xsl:template>" +
                "<xsl:template match='@a' name='t2'><xsl:param name='p'/><v><xsl:value-of select='$p'/></v></xsl:template>"));
        // a template rule with a local variable, applied to the items of remove() as they come
        String[] r = treeAndStreamed("<xsl:template match='items'><o><xsl:apply-templates select='remove(item, 1)'>" +
                "<xsl:with-param name='p' select='\"P\"'/></xsl:apply-templates></o></xsl:template>" +
                "<xsl:template match='item'><xsl:param name='p'/><xsl:variable name='v' select='string(@a)'/>" +
                "<v><xsl:value-of select='$v, $p'/></v></xsl:template>");
        assertEquals("<o><v>2 P</v></o>", r[0]);
        assertEquals(r[0], r[1]);
    }
}
