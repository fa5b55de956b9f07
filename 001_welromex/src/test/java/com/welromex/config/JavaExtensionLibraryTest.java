package com.welromex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/**
 * Reflexive Java extension functions, bound by the "java" binder of a ProfessionalConfiguration.
 */

public class JavaExtensionLibraryTest {

    /**
     * Evaluates with no context item, so an expression passed here must not use the focus. The
     * result must be a single item; its string value is returned.
     */
    private static String evaluate(XPathEvaluator xpath, String expression) throws XPathException {
        XPathExpression exp = xpath.createExpression(expression);
        return exp.evaluateSingle(exp.createDynamicContext(null)).getStringValue();
    }

    @Test
    public void strictUriFormatAndOverloadByArgumentType() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        XPathEvaluator xpath = new XPathEvaluator(config);
        ((IndependentContext) xpath.getStaticContext()).declareNamespace("m", "http://example.com/java.lang.Math");
        try {
            // Without allow-old-java-uri-format this namespace is not bound to the class. The call
            // is then an unknown function, XPST0017.
            xpath.createExpression("m:abs(-4)");
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0017", e.getErrorCodeLocalPart());
        }
        // The property is set after the evaluator exists, and the next createExpression already
        // honours it.
        config.setConfigurationProperty("http://saxon.sf.net/feature/allow-old-java-uri-format", true);
        assertEquals("4", evaluate(xpath, "m:abs(-4)"));
        // the overload is chosen by the argument types: double for doubles (long for integers)
        assertEquals("2.5", evaluate(xpath, "m:max(2.5e0, 1.5e0)"));
        // a bridge that javac makes for a covariant return is not a second overload
        ((IndependentContext) xpath.getStaticContext()).declareNamespace("sb", "java:java.lang.StringBuilder");
        // append returns the builder, so calls chain. The hyphenated name to-string reaches
        // toString.
        assertEquals("xyz", evaluate(xpath, "sb:to-string(sb:append(sb:new('x'), 'yz'))"));
    }
}
