package com.welromex.functions.hof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

import org.junit.Test;

/**
 * XPath 3.0 function items and the higher-order functions, called from XPath 3.0.
 */
public class HigherOrderFunctionsTest {

    private static String eval(String expr) throws SaxonApiException {
        XPathCompiler compiler = new Processor(new ProfessionalConfiguration()).newXPathCompiler();
        compiler.setLanguageVersion("3.0");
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
    public void foldsFilterAndForEach() throws SaxonApiException {
        assertEquals("15", eval("fold-left(1 to 5, 0, function($a, $b) { $a + $b })"));
        assertEquals("1-2-3-", eval("fold-right(1 to 3, '', function($item, $acc) { concat($item, '-', $acc) })"));
        assertEquals("0", eval("fold-left((), 0, function($a, $b) { $a + $b })"));
        assertEquals("2 4 6", eval("filter(1 to 6, function($x) { $x mod 2 = 0 })"));
        assertEquals("1 1 2 4 3 9", eval("for-each(1 to 3, function($x) { ($x, $x * $x) })"));
        assertEquals("a1 b2", eval("for-each-pair(('a', 'b', 'c'), (1, 2), concat#2)"));
        // the predicate must return a single boolean
        assertError("XPTY0004", "filter(1 to 3, function($x) { $x })");
        // a function of the wrong arity is not coerced
        assertError("XPTY0004", "for-each(1 to 3, concat#2)");
    }

    @Test
    public void namedAndPartialFunctions() throws SaxonApiException {
        assertEquals("substring 2 bc", eval("let $f := function-lookup(QName('http://www.w3.org/2005/xpath-functions', 'substring'), 2) " +
                "return (local-name-from-QName(function-name($f)), function-arity($f), $f('abc', 2))"));
        assertEquals("", eval("function-lookup(QName('http://www.w3.org/2005/xpath-functions', 'substring'), 7)"));
        // a function that the compiler resolves when it simplifies the call
        assertEquals("3", eval("let $f := data#1 return $f(3)"));
        assertEquals("1 bcd", eval("let $f := substring('abcdef', ?, 3) return (function-arity($f), $f(2))"));
        // a function item has no string value
        assertError("FOTY0014", "string(concat#2)");
    }
}
