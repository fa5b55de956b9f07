package com.welromex.stream;

import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.LicenseException;
import org.junit.Test;

import static org.junit.Assert.fail;

/**
 * From the normal start, without a licence, streaming and document projection are refused
 */
public class StreamingGateTest {

    @Test
    public void streamingAndProjectionAreRefusedWithoutLicence() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        String xsl = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:template name='main'><xsl:stream href='in.xml'><n><xsl:value-of select='count(*/*)'/></n></xsl:stream>" +
                "</xsl:template></xsl:stylesheet>";
        try {
            new Processor(config).newXsltCompiler().compile(new StreamSource(new StringReader(xsl)));
            fail("XSLT 3.0 streaming was accepted without a licence");
        } catch (LicenseException e) {
            // refused before any stream is opened
        }

        Expression exp = new XPathEvaluator(config).createExpression("count(/a/b)").getInternalExpression();
        try {
            config.makeDocumentProjector(new PathMap(exp).getContextDocumentRoot());
            fail("document projection was allowed without a licence");
        } catch (LicenseException e) {
            // refused
        }
    }
}
