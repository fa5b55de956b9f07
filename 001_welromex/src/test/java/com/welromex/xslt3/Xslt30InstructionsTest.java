package com.welromex.xslt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.ProfessionalTransformerFactory;
import com.welromex.config.ee.StyleNodeFactoryEE;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.expr.ee.OptimizerEE;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.DocumentImpl;
import net.sf.saxon.value.DecimalValue;

import org.junit.Test;

/**
 * The XSLT 3.0 instructions and declarations. XSLT 3.0 is licence-gated: PreparedStylesheet checks
 * the licence before it preprocesses a stylesheet for an XSLT 3.0 processor. These tests begin behind
 * that check: they build the XSLT 3.0 node factory (StyleNodeFactoryPE, or StyleNodeFactoryEE for
 * xsl:stream) themselves, build the stylesheet tree with it and run the engine's own preprocessing
 * and compilation of the principal stylesheet module. One test shows the gate refusing XSLT 3.0 from
 * ProfessionalTransformerFactory.
 */

public class Xslt30InstructionsTest {

    private static final String DATA = "<d><n>1</n><n>2</n><n>3</n><n>4</n></d>";

    /**
     * A prepared stylesheet whose elements are made by the given node factory. The stylesheet
     * elements ask their prepared stylesheet for the factory (for the processor version, which is
     * also the XPath language level, and for text value templates).
     */
    private static class Sheet extends PreparedStylesheet {
        private final StyleNodeFactory factory;

        Sheet(Configuration config, CompilerInfo info, StyleNodeFactory factory) {
            super(config, info);
            this.factory = factory;
            factory.makeAccumulatorManager(this);
        }

        @Override
        public StyleNodeFactory getStyleNodeFactory() {
            return factory;
        }
    }

    private final List<String> staticErrors = new ArrayList<String>();

    private PreparedStylesheet compile(String body, String output) throws XPathException {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        return compile(body, output, config, new StyleNodeFactoryPE(config));
    }

    private PreparedStylesheet compile(String body, String output, ProfessionalConfiguration config,
                                       StyleNodeFactoryPE factory) throws XPathException {
        String xsl = "<xsl:stylesheet version='3.0' exclude-result-prefixes='#all' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'" +
                " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:err='http://www.w3.org/2005/xqt-errors'" +
                " xmlns:my='urn:my'><xsl:output method='" + output + "' omit-xml-declaration='yes'/>" +
                body + "</xsl:stylesheet>";
        factory.setXsltProcessorVersion(DecimalValue.THREE);
        CompilerInfo info = new CompilerInfo(config.getDefaultXsltCompilerInfo());
        info.setXsltVersion(DecimalValue.THREE);
        info.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                staticErrors.add(XPathException.makeXPathException(e).getErrorCodeLocalPart());
            }
            public void fatalError(TransformerException e) {
                staticErrors.add(XPathException.makeXPathException(e).getErrorCodeLocalPart());
            }
        });
        Sheet sheet = new Sheet(config, info, factory);
        DocumentImpl doc = sheet.loadStylesheetModule(new StreamSource(new StringReader(xsl)));
        XSLStylesheet top = (XSLStylesheet) doc.getDocumentElement();
        PrincipalStylesheetModule psm = new PrincipalStylesheetModule(top, 0);
        psm.setPreparedStylesheet(sheet);
        psm.setVersion(top.getAttributeValue("version"));
        psm.createFunctionLibrary(info);
        top.setPrincipalStylesheetModule(psm);
        psm.preprocess();
        psm.compileStylesheet();
        if (sheet.getErrorCount() > 0) {
            throw new XPathException("Static errors: " + staticErrors);
        }
        return sheet;
    }

    private String run(String body, String output) throws Exception {
        Controller controller = (Controller) compile(body, output).newTransformer();
        StringWriter out = new StringWriter();
        controller.transform(new StreamSource(new StringReader(DATA)), new StreamResult(out));
        return out.toString();
    }

    private String text(String templateBody) throws Exception {
        return run("<xsl:template match='/'>" + templateBody + "</xsl:template>", "text");
    }

    private static String dynamicError(TransformerException e) {
        return XPathException.makeXPathException(e).getErrorCodeLocalPart();
    }

    @Test
    public void iterateWithNextIterationBreakAndOnCompletion() throws Exception {
        assertEquals("123stop at 4 after 6|10", text(
                "<xsl:iterate select='//n'>" +
                "  <xsl:param name='sum' select='0'/>" +
                "  <xsl:on-completion select=\"'never'\"/>" +
                "  <xsl:choose>" +
                "    <xsl:when test='$sum + . gt 6'><xsl:break select=\"concat('stop at ', ., ' after ', $sum)\"/></xsl:when>" +
                "    <xsl:otherwise><xsl:value-of select='.'/>" +
                "      <xsl:next-iteration><xsl:with-param name='sum' select='$sum + .'/></xsl:next-iteration>" +
                "    </xsl:otherwise>" +
                "  </xsl:choose>" +
                "</xsl:iterate>|" +
                "<xsl:iterate select='//n'>" +
                "  <xsl:param name='s' select='0'/>" +
                "  <xsl:on-completion><xsl:value-of select='$s'/></xsl:on-completion>" +
                "  <xsl:next-iteration><xsl:with-param name='s' select='$s + .'/></xsl:next-iteration>" +
                "</xsl:iterate>"));
    }

    @Test
    public void breakOutsideTailPositionIsStaticError() {
        try {
            text("<xsl:iterate select='//n'><xsl:break/><xsl:value-of select='.'/></xsl:iterate>");
            fail();
        } catch (Exception e) {
            assertTrue(staticErrors.toString(), staticErrors.contains("XTSE3120"));
        }
    }

    @Test
    public void tryCatchMatchesErrorCodes() throws Exception {
        assertEquals("caught|outer", text(
                "<xsl:try><xsl:value-of select='xs:integer(//n[1]) div 0'/>" +
                "  <xsl:catch errors='err:FOAR0001'>caught</xsl:catch></xsl:try>|" +
                "<xsl:try>" +
                "  <xsl:try><xsl:value-of select='xs:integer(//n[1]) div 0'/>" +
                "    <xsl:catch errors='err:XPTY0004 my:*'>inner</xsl:catch></xsl:try>" +
                "  <xsl:catch>outer</xsl:catch>" +
                "</xsl:try>"));
    }

    @Test
    public void evaluateWithParameterAndContextItem() throws Exception {
        assertEquals("40", text(
                "<xsl:evaluate xpath=\"'$a * count(n)'\" context-item='/d'>" +
                "<xsl:with-param name='a' select='10'/></xsl:evaluate>"));
    }

    @Test
    public void evaluateAtomizesXpathAndChecksResultType() throws Exception {
        assertEquals("4", text("<xsl:variable name='e' as='element()'><e x='count(n)'/></xsl:variable>" +
                "<xsl:evaluate xpath='$e/@x' context-item='/d'/>"));
        try {
            text("<xsl:evaluate xpath=\"'''abc'''\" as='xs:integer'/>");
            fail();
        } catch (TransformerException e) {
            assertEquals("XTTE3210", dynamicError(e));
        }
    }

    @Test
    public void mergeOfTwoSources() throws Exception {
        String merge =
                "<xsl:merge>" +
                "  <xsl:merge-source name='odd' select='//n[. mod 2 = 1]'><xsl:merge-key select='xs:integer(.)'/></xsl:merge-source>" +
                "  <xsl:merge-source select='//n[xs:integer(.) le 3]'><xsl:merge-key select='xs:integer(.)'/></xsl:merge-source>" +
                "  <xsl:merge-action><xsl:value-of select=\"current-merge-key(), count(current-merge-group()), " +
                "count(current-merge-group('odd'))\" separator=':'/>;</xsl:merge-action>" +
                "</xsl:merge>";
        assertEquals("1:2:1;2:1:0;3:2:1;", text(merge));
        try {
            text(merge.replace("//n[xs:integer(.) le 3]", "reverse(//n)"));
            fail();
        } catch (TransformerException e) {
            assertEquals("XTDE2220", dynamicError(e));
        }
        // the first item of a group may come from any source, here an atomic value or a node
        assertEquals("atomic;n;atomic;n;", text("<xsl:merge>" +
                "  <xsl:merge-source select='1, 3'><xsl:merge-key select='.'/></xsl:merge-source>" +
                "  <xsl:merge-source select='//n'><xsl:merge-key select='xs:integer(.)'/></xsl:merge-source>" +
                "  <xsl:merge-action><xsl:value-of select=\"if (. instance of node()) then name() else 'atomic'\"/>;</xsl:merge-action>" +
                "</xsl:merge>"));
        // with equal keys, the items of one source keep their order across its anchors
        assertEquals("1a 1b 2a 2b", text("<xsl:merge>" +
                "  <xsl:merge-source for-each-item='//n[xs:integer(.) le 2]' select=\"concat(., 'a'), concat(., 'b')\"><xsl:merge-key select='0'/></xsl:merge-source>" +
                "  <xsl:merge-action><xsl:value-of select='current-merge-group()'/></xsl:merge-action>" +
                "</xsl:merge>"));
    }

    @Test
    public void forkConcatenatesBranches() throws Exception {
        assertEquals("4 10", text("<xsl:fork><xsl:sequence select='count(//n)'/><xsl:sequence select='sum(//n)'/></xsl:fork>"));
        assertEquals("1:2 0:2 ", text("<xsl:fork><xsl:for-each-group select='//n' group-by='. mod 2'>" +
                "<xsl:value-of select='current-grouping-key(), count(current-group())' separator=':'/><xsl:text> </xsl:text></xsl:for-each-group></xsl:fork>"));
    }

    @Test
    public void mapAndMapEntry() throws Exception {
        String map = "<xsl:variable name='m' as='item()'><xsl:map>" +
                "<xsl:map-entry key=\"'a'\" select='1'/>" +
                "<xsl:map-entry key=\"'b'\"><xsl:sequence select='2, 3'/></xsl:map-entry>" +
                "</xsl:map></xsl:variable>";
        assertEquals("1 2 3", text(map + "<xsl:value-of select=\"$m('a'), $m('b')\"/>"));
        try {
            text(map.replace("'b'", "'a'") + "<xsl:value-of select=\"$m('a')\"/>");
            fail();
        } catch (TransformerException e) {
            assertEquals("XTDE3365", dynamicError(e));
        }
    }

    @Test
    public void modeDeclarationSetsBuiltInRules() throws Exception {
        assertEquals("<d><n>1</n><n>3</n><n>4</n></d>",
                run("<xsl:mode on-no-match='shallow-copy'/><xsl:template match=\"n[. = '2']\"/>", "xml"));
        try {
            run("<xsl:mode name='strict' on-no-match='fail'/>" +
                    "<xsl:template match='/'><xsl:apply-templates select='d' mode='strict'/></xsl:template>", "xml");
            fail();
        } catch (TransformerException e) {
            assertEquals("XTDE0555", dynamicError(e));
        }
    }

    @Test
    public void assertRaisesErrorWhenFalse() throws Exception {
        assertEquals("ok", text("<xsl:assert test='count(//n) = 4'/>ok"));
        try {
            text("<xsl:assert test='count(//n) = 5' error-code='my:E1'>expected five</xsl:assert>");
            fail();
        } catch (TransformerException e) {
            XPathException x = XPathException.makeXPathException(e);
            assertEquals("urn:my", x.getErrorCodeNamespace());
            assertEquals("E1", x.getErrorCodeLocalPart());
            assertTrue(x.getMessage(), x.getMessage().contains("expected five"));
        }
    }

    @Test
    public void accumulatorBeforeAndAfter() throws Exception {
        assertEquals("1234|4|10", run(
                "<xsl:accumulator name='count' initial-value='0'>" +
                "  <xsl:accumulator-rule match='n' select='$value + 1'/>" +
                "</xsl:accumulator>" +
                "<xsl:accumulator name='my:total' initial-value='0' as='xs:double'>" +
                "  <xsl:accumulator-rule match='n' phase='end' select='$value + .'/>" +
                "</xsl:accumulator>" +
                "<xsl:template match='/'>" +
                "<xsl:for-each select='//n'><xsl:value-of select=\"accumulator-before('count')\"/></xsl:for-each>|" +
                "<xsl:value-of select=\"d/accumulator-after('count')\"/>|" +
                "<xsl:value-of select=\"d/accumulator-after('my:total')\"/>" +
                "</xsl:template>", "text"));
    }

    @Test
    public void textValueTemplate() throws Exception {
        assertEquals("<r>n=4 {x}</r>",
                run("<xsl:template match='/' expand-text='yes'><r>n={count(//n)} {{x}}</r></xsl:template>", "xml"));
        // a variable declared before the text, in the same element, is in scope
        assertEquals("<r>s=10</r>", run("<xsl:template match='/' expand-text='yes'>" +
                "<r><xsl:variable name='s' select='sum(//n)'/>s={$s}</r></xsl:template>", "xml"));
    }

    /**
     * Runs the given content of xsl:stream over DATA, read from a file, in the initial template.
     */
    private String stream(String content) throws Exception {
        return stream(DATA, content);
    }

    private String stream(String data, String content) throws Exception {
        return main("", data, content, "text", true);
    }

    /**
     * Runs the given content in the initial template over the data, read from a file: inside
     * xsl:stream, or (not streamed) inside a for-each over the document built as a tree
     */
    private String main(String declarations, String data, String content, String output, boolean streamed) throws Exception {
        File file = File.createTempFile("stream", ".xml");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write(data);
        w.close();
        String body = streamed ? "<xsl:stream href='" + file.toURI() + "'>" + content + "</xsl:stream>" :
                "<xsl:for-each select=\"doc('" + file.toURI() + "')\">" + content + "</xsl:for-each>";
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedStylesheet sheet = compile(declarations + "<xsl:template name='main'>" + body + "</xsl:template>", output,
                config, new StyleNodeFactoryEE(config));
        Controller controller = (Controller) sheet.newTransformer();
        controller.setInitialTemplate("main");
        controller.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
                streamWarnings.add(e.getMessage());
            }
            public void error(TransformerException e) {
            }
            public void fatalError(TransformerException e) {
            }
        });
        StringWriter out = new StringWriter();
        controller.transform(null, new StreamResult(out));
        return out.toString();
    }

    /**
     * Applies the template rules to the data in the unnamed mode. Streamed, the mode is made
     * streamable and its rules are inverted by the enterprise optimizer, built behind the check.
     */
    private String apply(String data, String templates, boolean streamed) throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedStylesheet sheet = compile(templates, "xml", config, new StyleNodeFactoryEE(config));
        if (streamed) {
            Mode mode = sheet.getRuleManager().getUnnamedMode();
            mode.setStreamable(true);
            mode.invertStreamableTemplates(new OptimizerEE(config));
        }
        Controller controller = (Controller) sheet.newTransformer();
        StringWriter out = new StringWriter();
        controller.transform(new StreamSource(new StringReader(data)), new StreamResult(out));
        return out.toString();
    }

    private final List<String> streamWarnings = new ArrayList<String>();

    @Test
    public void streamedIterateWithParameter() throws Exception {
        assertEquals("1 3 6 10 ", stream(
                "<xsl:iterate select='d/n'>" +
                "  <xsl:param name='s' select='0'/>" +
                "  <xsl:value-of select='$s + .'/><xsl:text> </xsl:text>" +
                "  <xsl:next-iteration><xsl:with-param name='s' select='$s + .'/></xsl:next-iteration>" +
                "</xsl:iterate>"));
    }

    @Test
    public void streamedNextIterationSetsParametersTogether() throws Exception {
        // s reads the value of k before k is set, as on a tree; its items are taken as they come,
        // not buffered for a copy of the next-iteration
        assertEquals("1 3 5 7", stream("<xsl:iterate select='d/n'><xsl:param name='k' select='0'/>" +
                "<xsl:param name='s' select='()'/><xsl:on-completion select='$s'/><xsl:next-iteration>" +
                "<xsl:with-param name='k' select='$k + 1'/><xsl:with-param name='s' select='$s, . + $k'/>" +
                "</xsl:next-iteration></xsl:iterate>"));
        assertEquals("[]", streamWarnings.toString());
    }

    @Test
    public void streamedFunctionCallReadsParameter() throws Exception {
        // concat has no adjunct of its own: the default feed evaluates a copy of it, whose $x must
        // carry the stack frame slot allocated after the inversion was built
        assertEquals("a:4", stream("<xsl:iterate select='d'><xsl:param name='x' select='\"a\"'/>" +
                "<xsl:value-of select='concat($x, \":\", count(n))'/></xsl:iterate>"));
    }

    @Test
    public void streamedGroupAdjacentByAttribute() throws Exception {
        String data = "<d><n a='x'>1</n><n a='x'>2</n><n a='y'>3</n><n a='x'>4</n></d>";
        assertEquals("x:2 y:1 x:1 ", stream(data,
                "<xsl:for-each-group select='d/n' group-adjacent='@a' bind-group='g' bind-grouping-key='k'>" +
                "<xsl:value-of select='$k, count($g)' separator=':'/><xsl:text> </xsl:text></xsl:for-each-group>"));
        // without bind-grouping-key the key is only compared, not bound
        assertEquals("3 3 4 ", stream(data, "<xsl:for-each-group select='d/n' group-adjacent='@a' bind-group='g'>" +
                "<xsl:value-of select='sum($g)'/><xsl:text> </xsl:text></xsl:for-each-group>"));
        // the keys are compared in the grouping's own context: a collation named at run time, dates
        assertEquals("2 1 1 ", stream(data, "<xsl:for-each-group select='d/n' group-adjacent='string(@a)' " +
                "collation=\"{concat('http://www.w3.org/2005/xpath-functions/collation/', 'codepoint')}\" bind-group='g'>" +
                "<xsl:value-of select='count($g)'/><xsl:text> </xsl:text></xsl:for-each-group>"));
        assertEquals("2 1 ", stream("<d><n a='2026-12-18'/><n a='2026-12-18'/><n a='2026-12-19'/></d>",
                "<xsl:for-each-group select='d/n' group-adjacent='xs:date(@a)' bind-group='g'>" +
                "<xsl:value-of select='count($g)'/><xsl:text> </xsl:text></xsl:for-each-group>"));
    }

    @Test
    public void streamedGroupOfComputedItems() throws Exception {
        // the population is computed from the stream, not matched by a pattern: the groups are
        // made from the items as they come
        String data = "<d><n a='x'>1</n><n a='x'>2</n><n a='y'>3</n><n a='x'>4</n></d>";
        String[][] cases = {{"select='d/n/string(@a)' group-adjacent='.'", "x x|y|x|"},
                {"select='d/n/data(.)' group-starting-with=\".[. = '3']\"", "1 2|3 4|"},
                {"select='d/n/data(.)' group-ending-with=\".[. = '1']\"", "1|2 3 4|"}};
        for (String[] c : cases) {
            String group = "<xsl:for-each-group " + c[0] + " bind-group='g'>" +
                    "<xsl:value-of select='$g'/><xsl:text>|</xsl:text></xsl:for-each-group>";
            assertEquals(c[1], main("", data, group, "text", false));
            assertEquals(c[1], main("", data, group, "text", true));
        }
    }

    @Test
    public void streamedGroupReadsThroughBindGroupOnly() throws Exception {
        String data = "<d><o><amt>5</amt></o><o><amt>7</amt></o><o s='y'><amt>3</amt></o><o><amt>10</amt></o><o><amt>1</amt></o></d>";
        String group = "<xsl:for-each-group select='d/o' group-starting-with='o[@s]' bind-group='g'>" +
                "<g><xsl:value-of select='sum($g/amt)'/></g></xsl:for-each-group>";
        assertEquals("<g>12</g><g>14</g>", main("", data, group, "xml", false));
        assertEquals(main("", data, group, "xml", false), main("", data, group, "xml", true));
        try {
            main("", data, group.replace("$g", "current-group()"), "xml", true);
            fail();
        } catch (XPathException e) {
            assertEquals("SXST0071", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void accumulatorWhileStreaming() throws Exception {
        String data = "<d><o/><o/><o/><o/><o/></d>";
        String acc = "<xsl:accumulator name='n' initial-value='0'><xsl:accumulator-rule match='o' select='$value + 1'/></xsl:accumulator>";
        String templates = acc + "<xsl:template match='o'><o n=\"{accumulator-before('n')}\"/></xsl:template>";
        assertEquals("<o n=\"1\"/><o n=\"2\"/><o n=\"3\"/><o n=\"4\"/><o n=\"5\"/>", apply(data, templates, false));
        assertEquals(apply(data, templates, false), apply(data, templates, true));
        String each = "<xsl:for-each select='d/o'><xsl:value-of select=\"accumulator-before('n')\"/></xsl:for-each>";
        assertEquals("12345", main(acc, data, each, "text", false));
        assertEquals("12345", main(acc, data, each, "text", true));
    }

    @Test
    public void streamedPatternPredicateMustBeMotionless() throws Exception {
        String data = "<d><o id='a'><amt>5</amt></o><o><amt>7</amt></o><o><amt>3</amt></o></d>";
        String templates = "<xsl:template match=\"o[@id='a']\">a</xsl:template>";
        assertEquals("a73", apply(data, templates, false));
        assertEquals(apply(data, templates, false), apply(data, templates, true));
        try {
            apply(data, "<xsl:template match='o[amt > 5]'>big</xsl:template>", true);
            fail();
        } catch (XPathException e) {
            assertEquals("SXST0064", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void gateRefusesXslt30FromTransformerFactory() throws Exception {
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory();
        factory.setAttribute(FeatureKeys.XSLT_VERSION, "3.0");
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template match='/'><xsl:iterate select='1 to 3'><xsl:value-of select='.'/></xsl:iterate></xsl:template>" +
                "</xsl:stylesheet>";
        try {
            factory.newTemplates(new StreamSource(new StringReader(xsl)));
            fail();
        } catch (Exception e) {
            Throwable t = e;
            while (t != null && !(t instanceof LicenseException)) {
                t = t.getCause();
            }
            assertTrue(String.valueOf(e), t instanceof LicenseException);
        }
    }
}
