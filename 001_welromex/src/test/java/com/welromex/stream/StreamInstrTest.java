package com.welromex.stream;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.ee.StyleNodeFactoryEE;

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

import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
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
import net.sf.saxon.style.PrincipalStylesheetModule;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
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
        // A file is needed because xsl:stream and doc() read by URI; it is removed when the JVM
        // exits.
        File f = File.createTempFile("stream", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // The items have @a 1, 2, 3 and @c p, q, p; only the first and third hold a b, with text y
        // and z. Every expected value below follows from this data.
        w.write("<items><item a='1' c='p'><b>y</b></item><item a='2' c='q'/><item a='3' c='p'><b>z</b></item></items>");
        w.close();
        uri = f.toURI().toString();
    }

    @Test
    public void streamInstructionEvaluatesBodyOverStreamedDocument() throws Exception {
        XPathEvaluator ev = new XPathEvaluator(config);
        IndependentContext ic = (IndependentContext) ev.getStaticContext();
        // With a document node as the required context, "items/..." is read relative to the
        // streamed document.
        ic.setRequiredContextItemType(NodeKindTest.DOCUMENT);
        Expression body = ev.createExpression("count(items/item[@a > 1])").getInternalExpression();
        StreamInstr instr = new StreamInstr(new StringLiteral(uri), body);
        // The container is taken from the body, so the instruction shares the body's location and
        // executable.
        instr.setContainer(body.getContainer());
        ExpressionVisitor visitor = ExpressionVisitor.make(ic, body.getExecutable());
        ExpressionVisitor.ContextItemType none = new ExpressionVisitor.ContextItemType(AnyItemType.getInstance(), true);
        // The type check runs before optimization, and the optimized form is the one that gets
        // run.
        Expression exp = visitor.optimize(visitor.typeCheck(instr, none), none);

        // a copy of the optimized instruction keeps its inverted body
        for (Expression e : new Expression[]{exp, exp.copy()}) {
            // A fresh controller for each run means nothing from the first evaluation carries over
            // to the copy.
            XPathContextMajor context = new Controller(config).newXPathContext();
            SequenceOutputter out = new SequenceOutputter(context.getController().makePipelineConfiguration());
            context.setReceiver(out);
            e.process(context);
            // The items with @a > 1 are the second and third, so the count is 2.
            assertEquals("2", out.getFirstItem().getStringValue());
        }
    }

    /**
     * The timeout fails the test instead of letting it hang if delivery through the conduit
     * stalls.
     */
    @Test(timeout = 20000)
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
        // another iterator over the copy evaluates it again
        for (SequenceIterator it : new SequenceIterator[]{iter, iter.getAnother()}) {
            List<String> values = new ArrayList<String>();
            Item item;
            while ((item = it.next()) != null) {
                values.add(item.getStringValue());
            }
            assertEquals("[y, z]", values.toString());
        }
    }

    /**
     * Evaluate an XPath expression over the streamed document, or (if warnings is null) over a
     * tree of it: the items' string values, or the error code; warnings collects the warnings
     */
    private String evaluate(String xpath, final List<String> warnings) throws Exception {
        XPathEvaluator ev = new XPathEvaluator(config);
        IndependentContext ic = (IndependentContext) ev.getStaticContext();
        ic.setRequiredContextItemType(NodeKindTest.DOCUMENT);
        XPathExpression xe = ev.createExpression(xpath);
        List<String> values = new ArrayList<String>();
        try {
            SequenceIterator iter;
            if (warnings == null) {
                // With warnings null, the expression is evaluated over a built tree, which serves
                // as the reference result.
                iter = xe.iterate(xe.createDynamicContext(config.buildDocument(new StreamSource(uri))));
            } else {
                Expression body = xe.getInternalExpression();
                StreamInstr instr = new StreamInstr(new StringLiteral(uri), body);
                instr.setContainer(body.getContainer());
                ExpressionVisitor visitor = ExpressionVisitor.make(ic, body.getExecutable());
                ExpressionVisitor.ContextItemType none = new ExpressionVisitor.ContextItemType(AnyItemType.getInstance(), true);
                Expression exp = visitor.optimize(visitor.typeCheck(instr, none), none);
                Controller controller = new Controller(config);
                // Only warnings are collected. An XPathException still ends the evaluation, and
                // its code is recorded below.
                controller.setErrorListener(new ErrorListener() {
                    public void warning(TransformerException e) {
                        warnings.add(e.getMessage());
                    }
                    public void error(TransformerException e) {
                    }
                    public void fatalError(TransformerException e) {
                    }
                });
                XPathContextMajor context = controller.newXPathContext();
                SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
                context.setReceiver(out);
                exp.process(context);
                // Results are gathered in a SequenceOutputter so both paths share the loop that
                // follows.
                iter = out.getSequence().iterate();
            }
            Item item;
            while ((item = iter.next()) != null) {
                values.add(item.getStringValue());
            }
        } catch (XPathException e) {
            // An error contributes its code in place of values, so errors are compared just like
            // results.
            values.add(e.getErrorCodeLocalPart());
        }
        return values.toString();
    }

    @Test
    public void functionsAndComparisonsStreamWithoutBuffering() throws Exception {
        // max/min (an empty input, and a mix of xs:double and xs:decimal), string-join,
        // distinct-values, a general comparison with either operand streamed, a cardinality check
        List<String> results = new ArrayList<String>();
        List<String> warnings = new ArrayList<String>();
        for (String xpath : new String[]{"max(items/item/@a)", "max(items/item/@x)", "min((items/item/@a, 2.5))",
                "string-join(items/item/b, '-')", "distinct-values(items/item/@c)",
                "items/item/b = 'z'", "'y' != items/item/b", "exactly-one(items/item/b)"}) {
            // Streamed and tree results must match item for item, error codes included.
            assertEquals(xpath, evaluate(xpath, null), evaluate(xpath, warnings));
            results.add(evaluate(xpath, null));
        }
        // max of 1, 2, 3 is 3; the absent @x gives an empty result; min over 1, 2, 3, 2.5 is 1;
        // exactly-one over two b elements raises FORG0005.
        assertEquals("[[3], [], [1], [y-z], [p, q], [true], [true], [FORG0005]]", results.toString());
        // no operand is buffered for a feed that evaluates the expression as a whole
        assertEquals("[]", warnings.toString());
    }

    @Test
    public void numericPredicateIsComparedWithPosition() throws Exception {
        List<String> warnings = new ArrayList<String>();
        // The predicate values are 3, 2 and 1 for @a 1, 2 and 3; only the second equals its
        // position, so the result is 2.
        assertEquals("[2]", evaluate("(items/item/@a)[4 - .]", null));
        assertEquals("[2]", evaluate("(items/item/@a)[4 - .]", warnings));
        assertEquals("[]", warnings.toString());
    }

    /**
     * Run an XSLT 3.0 stylesheet, with the given declarations, whose initial template streams the
     * input through the given content of xsl:stream. Behind the licence check: the stylesheet tree
     * is built with the enterprise node factory and compiled as the engine compiles it.
     */
    private String xslt30(String declarations, String content) throws Exception {
        final StyleNodeFactoryEE factory = new StyleNodeFactoryEE(config);
        // The factory and the compiler info are both set to version 3.0.
        factory.setXsltProcessorVersion(DecimalValue.THREE);
        CompilerInfo info = new CompilerInfo(config.getDefaultXsltCompilerInfo());
        info.setXsltVersion(DecimalValue.THREE);
        // The override makes the stylesheet tree get built with the enterprise node factory.
        PreparedStylesheet sheet = new PreparedStylesheet(config, info) {
            public StyleNodeFactory getStyleNodeFactory() {
                return factory;
            }
        };
        factory.makeAccumulatorManager(sheet);
        XSLStylesheet top = (XSLStylesheet) sheet.loadStylesheetModule(new StreamSource(new StringReader(
                "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:output omit-xml-declaration='yes'/>" + declarations + "<xsl:template name='main'>" +
                "<xsl:stream href='" + uri + "'>" + content + "</xsl:stream></xsl:template></xsl:stylesheet>")))
                .getDocumentElement();
        // These steps follow the order the engine uses: the principal module is linked, versioned
        // and given its function library before preprocessing and compiling.
        PrincipalStylesheetModule psm = new PrincipalStylesheetModule(top, 0);
        psm.setPreparedStylesheet(sheet);
        psm.setVersion("3.0");
        psm.createFunctionLibrary(info);
        top.setPrincipalStylesheetModule(psm);
        psm.preprocess();
        psm.compileStylesheet();
        Controller controller = (Controller) sheet.newTransformer();
        controller.setInitialTemplate("main");
        StringWriter out = new StringWriter();
        // There is no source document: the initial template reads its input only through
        // xsl:stream.
        controller.transform(null, new StreamResult(out));
        return out.toString();
    }

    @Test
    public void groupBodiesStartAfreshForEachGroup() throws Exception {
        // each item/@c is a group of its own; after the groups the context is the document node again
        String[][] cases = {{"items/item", "@c", "distinct-values($g/@c)", "p|q|p|1"},
                {"items/item", "@c", "min($g/@a)", "1|2|3|1"},
                {"items/item", "@c", "exactly-one($g/@a)", "1|2|3|1"},
                {"items/item", "@c", "($g/@a)[. * 0 + 1]", "1|2|3|1"},
                {"items/item", "@c", "$g/@a/position()", "1|1|1|1"},
                {"items/item/@c/string()", ".", "$g", "p|q|p|1"}};
        for (String[] c : cases) {
            assertEquals(c[2], c[3], xslt30("", "<xsl:for-each-group select='" + c[0] + "' group-adjacent='" + c[1] +
                    "' bind-group='g'><xsl:value-of select='" + c[2] + "'/>|</xsl:for-each-group><xsl:value-of select='position()'/>"));
        }
    }

    @Test
    public void streamedIterateJoinAndShallowCopy() throws Exception {
        // a break while a node nested in other selected nodes is processed
        assertEquals("itemsitemB", xslt30("", "<xsl:iterate select='//*'><xsl:choose><xsl:when test='self::b'>" +
                "<xsl:break select=\"'B'\"/></xsl:when><xsl:otherwise><xsl:value-of select='name()'/></xsl:otherwise>" +
                "</xsl:choose></xsl:iterate>"));
        assertEquals("yz", xslt30("", "<xsl:value-of select='string-join(items/item/b)'/>"));
        // the attribute template of a shallow copy ends in a tail call
        assertEquals("<items><item ax=\"1\" cx=\"p\"><b>y</b></item><item ax=\"2\" cx=\"q\"/>" +
                "<item ax=\"3\" cx=\"p\"><b>z</b></item></items>", xslt30(
                "<xsl:mode streamable='yes' on-no-match='shallow-copy'/><xsl:template match='@*'><xsl:call-template name='x'>" +
                "<xsl:with-param name='n' select='name()'/></xsl:call-template></xsl:template>" +
                "<xsl:template name='x'><xsl:param name='n'/><xsl:attribute name='{$n}x' select='.'/></xsl:template>",
                "<xsl:apply-templates select='items'/>"));
    }
}
