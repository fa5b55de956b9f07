package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.xml.transform.Source;

import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.trans.LicenseException;

import org.junit.Test;

/**
 * The licence-gated parts of PTree: the writer (and so StylesheetPackager) and PTreeSource refuse
 * to run without a licence, from the command line and from a configuration.
 */
public class PTreeWriterTest {

    @Test
    public void ptreeSourceIsRefusedByTheConfiguration() throws Exception {
        File f = Files.createTempFile("tiny", ".ptree").toFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(PTreeReaderTest.tinyPTree(null));
        out.close();
        // the parameterized URI resolver reads a .ptree URI as a PTreeSource
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        config.setParameterizedURIResolver();
        Source source = config.getURIResolver().resolve(f.getName() + "?strip-space=yes", f.toURI().toString());
        assertTrue(source instanceof AugmentedSource);
        assertTrue(((AugmentedSource) source).getContainedSource() instanceof PTreeSource);
        try {
            config.buildDocument(new PTreeSource(f.toURI().toString()));
            throw new AssertionError("no licence check");
        } catch (LicenseException e) {
            // expected
        }
    }

    @Test
    public void commandLineWriterRefusesOrShowsUsage() throws Exception {
        File dir = Files.createTempDirectory("ptree").toFile();
        File in = new File(dir, "in.xml");
        Files.write(in.toPath(), "<a> <b x='1'>hi</b> </a>".getBytes("UTF-8"));
        File out = new File(dir, "out.ptree");
        Process p = PTreeReaderTest.run("com.welromex.ptree.PTreeWriter", "-strip", in.getPath(), out.getPath());
        String log = PTreeReaderTest.output(p);
        assertTrue(log, p.exitValue() != 0);
        assertTrue(log, log.contains("LicenseException"));
        assertEquals(0, out.length());

        p = PTreeReaderTest.run("com.welromex.ptree.PTreeWriter", in.getPath());
        log = PTreeReaderTest.output(p);
        assertEquals(2, p.exitValue());
        assertTrue(log, log.startsWith("Format: java com.welromex.PTreeWriter"));
    }

    @Test
    public void commandLinePackagerRefusesOrFailsWithoutArguments() throws Exception {
        File dir = Files.createTempDirectory("pkg").toFile();
        File style = new File(dir, "style.xsl");
        Files.write(style.toPath(), ("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
                "<xsl:include href='inc.xsl'/></xsl:stylesheet>").getBytes("UTF-8"));
        Files.write(new File(dir, "inc.xsl").toPath(), ("<xsl:stylesheet version='2.0' " +
                "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>x</xsl:template>" +
                "</xsl:stylesheet>").getBytes("UTF-8"));
        File zip = new File(dir, "out.zip");
        Process p = PTreeReaderTest.run("com.welromex.ptree.StylesheetPackager", style.getPath(), zip.getPath());
        String log = PTreeReaderTest.output(p);
        assertTrue(log, p.exitValue() != 0);
        assertTrue(log, log.contains("LicenseException"));

        // the packager has no usage message: a missing output name ends it with an index error
        p = PTreeReaderTest.run("com.welromex.ptree.StylesheetPackager", style.getPath());
        log = PTreeReaderTest.output(p);
        assertTrue(log, p.exitValue() != 0);
        assertTrue(log, log.contains("ArrayIndexOutOfBoundsException"));
    }
}
