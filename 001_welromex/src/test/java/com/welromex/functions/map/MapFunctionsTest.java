package com.welromex.functions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

import org.junit.Test;

/**
 * XPath 3.0 maps: the map functions that the configuration registers, called from XPath 3.0.
 */
public class MapFunctionsTest {

    private static String eval(String expr) throws SaxonApiException {
        XPathCompiler compiler = new Processor(new ProfessionalConfiguration()).newXPathCompiler();
        compiler.setLanguageVersion("3.0");
        compiler.declareNamespace("map", "http://www.w3.org/2005/xpath-functions/map");
        StringBuilder sb = new StringBuilder();
        for (XdmItem item : compiler.evaluate(expr, null)) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    @Test
    public void buildAndQueryMaps() throws SaxonApiException {
        String m = "let $m := map:new((map:entry('a', 1), map:entry('b', (2, 3)), map:entry('a', 10))) return ";
        assertEquals("2 10 2 3 true false", eval(m + "(map:size($m), map:get($m, 'a'), $m('b'), " +
                "map:contains($m, 'b'), map:contains(map:remove($m, 'b'), 'b'))"));
        assertEquals("2 true", eval(m + "(count(map:keys($m)), map:keys($m) = 'b')"));
        assertEquals("http://www.w3.org/2005/xpath-functions/collation/codepoint", eval("map:collation(map:new())"));
        // a map function given something other than a map raises a type error
        try {
            eval("map:get('not a map', 'a')");
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPTY0004", e.getErrorCode().getLocalName());
        }
    }

    /** Keys are compared as by eq: numbers across numeric types, NaN equal to itself */
    @Test
    public void keyEquality() throws SaxonApiException {
        assertEquals("1 y z", eval("let $m := map:new((map:entry(1, 'x'), map:entry(1.0e0, 'y'), map:entry(number('NaN'), 'z'))) " +
                "return (map:size(map:remove($m, number('NaN'))), $m(1), map:get($m, number('NaN')))"));
        assertEquals("", eval("map:get(map:entry('1', 'x'), 1)"));
    }
}
