package com.welromex.functions.xpath3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

import org.junit.Test;

/**
 * The XPath 3.0 function library and the math functions, called from XPath 3.0.
 */
public class XPath30FunctionsTest {

    private static String eval(String expr) throws SaxonApiException {
        XPathCompiler compiler = new Processor(new ProfessionalConfiguration()).newXPathCompiler();
        compiler.setLanguageVersion("3.0");
        compiler.declareNamespace("math", "http://www.w3.org/2005/xpath-functions/math");
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : compiler.evaluate(expr, null)) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    private static void assertError(String code, String expr) {
        try {
            eval(expr);
            fail(expr);
        } catch (SaxonApiException e) {
            assertEquals(code, e.getErrorCode().getLocalName());
        }
    }

    @Test
    public void headAndTail() throws SaxonApiException {
        assertEquals("1 2 3", eval("(head(1 to 3), tail(1 to 3))"));
        assertEquals("0 0", eval("(count(head(())), count(tail(1)))"));
    }

    @Test
    public void parseXmlSerializeAndNodeFunctions() throws SaxonApiException {
        assertEquals("/Q{}a[1]/Q{}b[2]/@id /Q{}a[1]/Q{}b[2]/text()[1]",
                eval("let $d := parse-xml('<a><b/><b id=\"x\">t</b></a>') return (path($d//@id), path($d/a/b[2]/text()))"));
        assertEquals("2 true false", eval("let $d := parse-xml-fragment('<?xml version=\"1.0\"?>x<y/>') " +
                "return (count($d/node()), has-children($d), has-children($d/y))"));
        assertEquals("<a b=\"1\"/>", eval("serialize(parse-xml('<a b=\"1\"/>'))"));
        assertError("FODC0006", "parse-xml('<a><b></a>')");
        assertEquals("a c", eval("let $d := parse-xml('<a><b><c/></b></a>') return " +
                "(outermost($d//*)/name(), innermost($d//*)/name())"));
        // an attribute has its element as an ancestor
        assertEquals("b id", eval("let $d := parse-xml('<r><b id=\"1\"/></r>'), $n := ($d//b, $d//@id) return " +
                "(outermost($n)/name(), innermost($n)/name())"));
        // with no argument, the context node
        assertEquals("true /Q{}a[1]/Q{}b[1]", eval("parse-xml('<a><b/></a>')/a/(has-children(), b/path())"));
    }

    @Test
    public void formatInteger() throws SaxonApiException {
        assertEquals("1,234,567 007 xiv D one hundred and twenty three 2nd",
                eval("(format-integer(1234567, '#,##0'), format-integer(7, '000'), format-integer(14, 'i'), " +
                        "format-integer(4, 'A'), format-integer(123, 'w'), format-integer(2, '1;o'))"));
        assertEquals("-12 ", eval("(format-integer(-12, '0'), format-integer((), '0'))"));
        assertError("FODF1310", "format-integer(12, '0#')");
    }

    @Test
    public void analyzeString() throws SaxonApiException {
        assertEquals("non-match match non-match match 2", eval("let $r := analyze-string('a1b22', '[0-9]+') return " +
                "($r/*/local-name(), count($r/*:match))"));
        assertError("FORX0003", "analyze-string('abc', 'x*')");
    }

    @Test
    public void json() throws SaxonApiException {
        assertEquals("2 b true", eval("let $j := parse-json('{\"a\": [1, 2], \"b\": {\"c\": \"b\", \"d\": true}}') " +
                "return ($j('a')(2), $j('b')('c'), $j('b')('d'))"));
        assertEquals("[1,\"x\",null]", eval("serialize-json(parse-json('[1, \"x\", null]'))"));
    }

    @Test
    public void unparsedTextLinesAndEnvironment() throws SaxonApiException {
        String uri = XPath30FunctionsTest.class.getResource("/functions/lines.txt").toString();
        assertEquals("3 second line", eval("let $l := unparsed-text-lines('" + uri + "') return (count($l), $l[2])"));
        assertError("FOUT1170", "unparsed-text-lines('" + uri + ".missing')");
        assertEquals("true true", eval("(available-environment-variables() = 'PATH', " +
                "environment-variable('PATH') = string(environment-variable('PATH')))"));
    }

    @Test
    public void mathFunctions() throws SaxonApiException {
        assertEquals("8 1 3 1", eval("(math:pow(2, 3), math:pow(1, number('NaN')), math:sqrt(9), round(math:sin(math:pi() div 2)))"));
        assertEquals("", eval("math:pow((), 3)"));
        assertError("XPTY0004", "math:sqrt('nine')");
    }
}
