package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;

import org.junit.Test;

/**
 * XPath 3.0 through the s9api Processor of an EnterpriseConfiguration.
 */

public class XPath30Test {

    /**
     * Gives a new compiler on a new EnterpriseConfiguration for each call, with language version
     * 3.0 set so that let, inline functions, || and ! parse.
     */
    private static XPathCompiler compiler() {
        XPathCompiler compiler = new Processor(new EnterpriseConfiguration()).newXPathCompiler();
        compiler.setLanguageVersion("3.0");
        return compiler;
    }

    @Test
    public void xpath30Expression() throws SaxonApiException {
        // $shout captures $suffix from the let. concat#2('x', ?) fixes the first argument, so
        // applying it to 'y' gives "xy".
        String expr = "let $suffix := '!', $shout := function($s as xs:string) { upper-case($s) || $suffix } " +
                "return string-join(('a', 'b') ! $shout(.), ' ') || ' ' || concat#2('x', ?)('y')";
        assertEquals("A! B! xy", compiler().evaluateSingle(expr, null).getStringValue());
    }

    @Test
    public void inlineFunctionErrors() {
        // the argument of a call is checked against the declared type
        try {
            compiler().evaluate("let $f := function($a as xs:integer) { $a } return $f('x')", null);
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPTY0004", e.getErrorCode().getLocalName());
        }
        // an unterminated body is a syntax error
        try {
            compiler().compile("function($x) { $x");
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPST0003", e.getErrorCode().getLocalName());
        }
    }
}
