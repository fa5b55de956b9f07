package com.welromex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * XSLT through the JAXP start of the layer, ProfessionalTransformerFactory.
 */

public class ProfessionalTransformerFactoryTest {

    /**
     * Wraps body in an XSLT 2.0 stylesheet with text output and a template on the root. xs is
     * declared so that constructors such as xs:date work. The input holds a elements with 1 and 2,
     * so sum(//a) is 3.
     */
    private static String transform(TransformerFactory factory, String body) throws Exception {
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'" +
                " xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
                "<xsl:output method='text'/><xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>";
        Transformer t = factory.newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<doc><a>1</a><a>2</a></doc>")), new StreamResult(out));
        return out.toString();
    }

    @Test
    public void xslt20TransformThroughJaxpSystemProperty() throws Exception {
        String key = "javax.xml.transform.TransformerFactory";
        // This JAXP property is global to the JVM. The old value is restored in finally, or
        // cleared if it was unset, so later tests get their usual factory.
        String old = System.getProperty(key);
        System.setProperty(key, ProfessionalTransformerFactory.class.getName());
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            assertTrue(factory instanceof ProfessionalTransformerFactory);
            assertEquals("3", transform(factory, "<xsl:value-of select='sum(//a)'/>"));
        } finally {
            if (old == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, old);
            }
        }
    }

    @Test
    public void configurationFileThroughSetAttribute() throws Exception {
        File file = File.createTempFile("config", ".xml");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("<configuration xmlns='http://saxon.sf.net/ns/configuration' edition='PE'>" +
                "<global lineNumbering='true'/></configuration>");
        w.close();
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory();
        // Setting the configuration file replaces the factory's configuration. edition='PE' gives
        // a ProfessionalConfiguration, and the global lineNumbering setting is applied.
        factory.setAttribute("http://saxon.sf.net/feature/configuration-file", file.getPath());
        assertTrue(factory.getConfiguration() instanceof ProfessionalConfiguration);
        assertTrue(factory.getConfiguration().isLineNumbering());
    }

    @Test
    public void formatDateWithLocalizedNumberer() throws Exception {
        ProfessionalTransformerFactory factory = new ProfessionalTransformerFactory();
        // 2013-03-21 is a Thursday. [FNn] and [MNn] give capitalised day and month names, which
        // here come from the German numberer.
        assertEquals("Donnerstag, 21. März 2013",
                transform(factory, "<xsl:value-of select=\"format-date(xs:date('2013-03-21'), '[FNn], [D]. [MNn] [Y]', 'de', (), ())\"/>"));
    }

    @Test
    public void ordinalsOfMillionsWithLocalizedNumberers() throws Exception {
        // The fragment stops at lang=' so each use appends its language. The fr and sv calls use
        // two million, the da call one million, and bars separate the three results.
        String number = "<xsl:number value='2000000' format='w' ordinal='yes' lang='";
        assertEquals("deux millionième|två miljonte|en millionte", transform(new ProfessionalTransformerFactory(),
                number + "fr'/>|" + number + "sv'/>|<xsl:number value='1000000' format='w' ordinal='yes' lang='da'/>"));
    }
}
