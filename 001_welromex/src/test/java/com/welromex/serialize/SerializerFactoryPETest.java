package com.welromex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.LicenseException;

import org.junit.Test;

/**
 * The serializer extras. The xhtml (version 5), indenting and wrapping parts of
 * SerializerFactoryPE run unlicensed; the saxon: methods are licence-gated, so their emitters
 * are tried behind the check, built directly.
 */
public class SerializerFactoryPETest {

    /**
     * Under this configuration the saxon: serialization methods are refused.
     */
    private final ProfessionalConfiguration config = new ProfessionalConfiguration();

    private DocumentInfo parse(String xml) throws Exception {
        return config.buildDocument(new StreamSource(new StringReader(xml)));
    }

    private static Properties props(String... pairs) {
        Properties p = new Properties();
        // Every property set starts without an XML declaration so output can be compared from its
        // first character; a later pair may override this.
        p.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    private String serialize(DocumentInfo doc, Properties props) throws Exception {
        StringWriter sw = new StringWriter();
        QueryResult.serialize(doc, new StreamResult(sw), props);
        return sw.toString();
    }

    @Test
    public void xhtml5DropsPrefixesAndWritesHtml5Markup() throws Exception {
        DocumentInfo doc = parse("<h:html xmlns:h='http://www.w3.org/1999/xhtml'><h:body>" +
                "<h:br/><h:p/><h:p>\u00e9\u2603</h:p></h:body></h:html>");
        // Under us-ascii, non-ASCII characters must be escaped. "entity;decimal" uses a named
        // entity where one exists and a decimal reference otherwise: é becomes &eacute; and U+2603
        // becomes &#9731;.
        String out = serialize(doc, props(OutputKeys.METHOD, "xhtml", SaxonOutputKeys.HTML_VERSION, "5",
                OutputKeys.INDENT, "no", OutputKeys.ENCODING, "us-ascii",
                SaxonOutputKeys.CHARACTER_REPRESENTATION, "entity;decimal"));
        assertTrue(out, out.trim().startsWith("<!DOCTYPE html>"));
        assertTrue(out, out.contains("<html xmlns=\"http://www.w3.org/1999/xhtml\""));
        // br is self-closed as a void element, while an empty p is written with start and end
        // tags.
        assertTrue(out, out.contains("<body><br /><p></p><p>&eacute;&#9731;</p></body></html>"));
    }

    @Test
    public void xhtml5KeepsTheNamespaceOfChildrenOfARenamedElement() throws Exception {
        DocumentInfo doc = parse("<root xmlns='urn:other'><h:p xmlns:h='http://www.w3.org/1999/xhtml'><c/></h:p></root>");
        // "5.0" is accepted as the HTML version just as "5" is.
        String out = serialize(doc, props(OutputKeys.METHOD, "xhtml", SaxonOutputKeys.HTML_VERSION, "5.0",
                OutputKeys.INDENT, "no"));
        // The renamed p takes the default namespace, so the child c, in urn:other, must redeclare
        // its own default or it would inherit the XHTML one.
        assertTrue(out, out.contains("<p xmlns=\"http://www.w3.org/1999/xhtml\"" +
                " xmlns:h=\"http://www.w3.org/1999/xhtml\"><c xmlns=\"urn:other\"></c></p>"));
    }

    @Test
    public void xmlIndentingTakesSpacesAndDoubleSpacingFromTheProperties() throws Exception {
        DocumentInfo doc = parse("<a><b><c/></b><d/></a>");
        String out = serialize(doc, props(OutputKeys.METHOD, "xml", OutputKeys.INDENT, "yes",
                SaxonOutputKeys.INDENT_SPACES, "2", SaxonOutputKeys.DOUBLE_SPACE, "d"));
        // Each level indents by two spaces, and d, being named in DOUBLE_SPACE, gets a blank line
        // before it.
        assertEquals("<a>\n  <b>\n    <c/>\n  </b>\n\n  <d/>\n</a>", out.trim());
    }

    @Test
    public void wrappedSequenceWrapsEachItem() throws Exception {
        XQueryExpression exp = config.newStaticQueryContext().compileQuery("(1, <e/>, 'x')");
        StringWriter sw = new StringWriter();
        // Each item is wrapped: atomic values carry their xsi:type, and nodes sit inside
        // result:element.
        QueryResult.sendWrappedSequence(exp.iterator(new DynamicQueryContext(config)),
                config.getSerializerFactory().getReceiver(new StreamResult(sw),
                        config.makePipelineConfiguration(), props(OutputKeys.METHOD, "xml")));
        String out = sw.toString();
        assertTrue(out, out.contains("xsi:type=\"xs:integer\">1</result:atomic-value>"));
        assertTrue(out, out.contains("<result:element><e/></result:element>"));
        assertTrue(out, out.contains("xsi:type=\"xs:string\">x</result:atomic-value>"));
    }

    @Test
    public void saxonMethodsAreRefusedWithoutALicence() throws Exception {
        DocumentInfo doc = parse("<r>SGVsbG8=</r>");
        for (String method : new String[]{"base64Binary", "hexBinary", "xquery"}) {
            try {
                // The Clark-notation name selects a method in the saxon namespace.
                serialize(doc, props(OutputKeys.METHOD, "{http://saxon.sf.net/}" + method));
                fail(method);
            } catch (LicenseException e) {
                // expected: custom serialization is a licensed feature
            }
        }
    }

    private byte[] binaryOutput(BinaryEmitter emitter, String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        emitter.setPipelineConfiguration(config.makePipelineConfiguration());
        // Even with no pairs, props() still omits the XML declaration.
        emitter.setOutputProperties(props());
        emitter.setStreamResult(new StreamResult(bytes));
        parse(xml).copy(emitter, 0, 0);
        // Bytes are read only after close(), once the emitter has written everything out.
        emitter.close();
        return bytes.toByteArray();
    }

    @Test
    public void binaryEmittersDecodeEachTextNodeAndIgnoreMarkup() throws Exception {
        // Text split by a comment and a child element is decoded as one run, and the attribute
        // adds nothing.
        assertEquals("Hello", new String(binaryOutput(new Base64BinaryEmitter(),
                "<r a='x'>SGVs<!--c--><b/>bG8=</r>"), "US-ASCII"));
        // Hex digits are accepted in either case.
        assertEquals("Hello", new String(binaryOutput(new HexBinaryEmitter(),
                "<r>48656c<b/>6C6F</r>"), "US-ASCII"));
        try {
            // An odd number of hex digits is refused with FORG0001.
            binaryOutput(new HexBinaryEmitter(), "<r>486</r>");
            fail();
        } catch (net.sf.saxon.trans.XPathException e) {
            assertEquals("FORG0001", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void xqueryOutputOfASequenceDoublesBraces() throws Exception {
        XQueryExpression exp = config.newStaticQueryContext().compileQuery(
                "(<a b='{{x}}'>{'{y}'}</a>, <c/>)");
        Emitter emitter = new XQueryEmitter();
        StringWriter sw = new StringWriter();
        emitter.setPipelineConfiguration(config.makePipelineConfiguration());
        emitter.setStreamResult(new StreamResult(sw));
        exp.run(new DynamicQueryContext(config), emitter, props(OutputKeys.METHOD, "xml"));
        // The attribute value {x} and the text {y} come out with doubled braces, so the output
        // reads back as literal XQuery; the items of the sequence are written with no separator.
        assertEquals("<a b=\"{{x}}\">{{y}}</a><c/>", sw.toString());
    }
}
