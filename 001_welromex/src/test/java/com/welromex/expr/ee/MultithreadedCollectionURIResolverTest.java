package com.welromex.expr.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A directory collection read in parallel, as an EnterpriseConfiguration (multithreading on) does.
 */

public class MultithreadedCollectionURIResolverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void directoryCollectionIsParsedInParallel() throws Exception {
        for (int i = 1; i <= 6; i++) {
            FileWriter w = new FileWriter(new File(folder.getRoot(), "doc" + i + ".xml"));
            w.write("<d n='" + i + "'/>");
            w.close();
        }
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // This must hold, or the test would pass without parallel reading.
        assertTrue(config.getCollectionURIResolver() instanceof MultithreadedCollectionURIResolver);
        XPathEvaluator xpath = new XPathEvaluator(config);
        XPathExpression exp = xpath.createExpression(
                "sum(collection('" + folder.getRoot().toURI() + "?select=*.xml')/d/@n)");
        // The values 1 to 6 sum to 21, so this shows every document was read once; a sum cannot
        // show in what order they came.
        assertEquals("21", exp.evaluateSingle(exp.createDynamicContext(null)).getStringValue());
    }

    private static String names(Configuration config, String uri) throws Exception {
        XPathExpression exp = new XPathEvaluator(config).createExpression(
                "string-join(collection('" + uri + "?select=doc*.xml;recurse=yes')/d/@n, ',')");
        return exp.evaluateSingle(exp.createDynamicContext(null)).getStringValue();
    }

    /** Two subdirectories parsed at once: their documents still come in the order of the collection */
    @Test
    public void documentsKeepTheOrderOfTheCollection() throws Exception {
        for (String dir : new String[]{"a", "b"}) {
            File sub = folder.newFolder(dir);
            for (int i = 1; i <= 20; i++) {
                FileWriter w = new FileWriter(new File(sub, "doc" + i + ".xml"));
                w.write("<d n='" + dir + i + "'/>");
                w.close();
            }
        }
        String uri = folder.getRoot().toURI().toString();
        // A plain Configuration reads the collection without the parallel resolver, so its result
        // is the order the enterprise reader has to reproduce.
        String expected = names(new Configuration(), uri);
        // Twenty documents in each of two subdirectories give 40 names, which shows recurse=yes
        // reached both.
        assertEquals(40, expected.split(",").length);
        assertEquals(expected, names(new EnterpriseConfiguration(), uri));
    }
}
