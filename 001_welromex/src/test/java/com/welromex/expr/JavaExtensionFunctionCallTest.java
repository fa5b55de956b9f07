package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welromex.bytecode.CompiledExpression;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.config.ProfessionalConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/**
 * Java extension function calls (static and instance methods, constructors), interpreted and,
 * behind the licence check, compiled to bytecode with a CompilerService built directly.
 */

public class JavaExtensionFunctionCallTest {

    /**
     * Appends each item's string value followed by '|'. Two items give "a|b|" and an empty
     * sequence gives "".
     */
    private static String join(SequenceIterator iter) throws XPathException {
        StringBuilder sb = new StringBuilder();
        Item item;
        while ((item = iter.next()) != null) {
            sb.append(item.getStringValue()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void interpretedAndCompiledCallsAgree() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        XPathEvaluator xpath = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) xpath.getStaticContext();
        // java: URIs name the class directly. A hyphenated name such as to-upper-case reaches
        // toUpperCase.
        env.declareNamespace("math", "java:java.lang.Math");
        env.declareNamespace("str", "java:java.lang.String");
        env.declareNamespace("sb", "java:java.lang.StringBuilder");
        XPathExpression xe = xpath.createExpression(
                "math:max(count(//b), 2), str:to-upper-case(string(/r/b[1])), string(sb:new(string(/r/b[2])))");
        String expected = "3|ONE|two|";

        XPathDynamicContext dc = xe.createDynamicContext(
                config.buildDocument(new StreamSource(new StringReader("<r><b>one</b><b>two</b><b/></r>"))));
        assertEquals(expected, join(xe.getInternalExpression().iterate(dc.getXPathContextObject())));

        // The CompilerService is built directly on the configuration. A null result means nothing
        // was compiled, hence the assert.
        CompiledExpression ce = new CompilerService(config).compileToByteCode(xe.getInternalExpression(), "java", Expression.ITERATE_METHOD);
        assertNotNull(ce);
        // The same dynamic context is reused, so both forms see the same document.
        assertEquals(expected, join(ce.iterate(dc.getXPathContextObject())));
    }
}
