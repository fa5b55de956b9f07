package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.Source;

import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.trans.XPathException;

/**
 * This class resolves references in a stylesheet to a collection of PTree files simulating
 * import and include files, stored within their containing zipfile.
 */
public class PackageURIResolver extends StandardURIResolver {

    private ZipFile zipFile;
    private String baseURI;

    /**
     * Resolve a URI
     *
     * @param href the relative URI of the document
     * @param base the base URI
     * @return a Source object representing the document
     */

    @Override
    public Source resolve(String href, String base) throws XPathException {
        try {
            ZipEntry entry = null;
            // A .zip href opens the archive and loads entry 0.pxsl as the top-level module. A
            // .pxsl href is looked up in the most recently opened archive, so it must come after a
            // .zip resolution.
            if (href.endsWith(".zip")) {
                zipFile = new ZipFile(href);
                entry = zipFile.getEntry("0.pxsl");
                baseURI = new File(href).toURI().toString();
            } else if (href.endsWith(".pxsl")) {
                entry = zipFile.getEntry(href);
            }
            if (entry != null) {
                InputStream zis = zipFile.getInputStream(entry);
                DataInputStream din = new DataInputStream(new BufferedInputStream(zis));
                PTreeReader reader = new PTreeReader();
                // The mangler and its argument must match the ones StylesheetPackager used when
                // writing, or text and attribute values will not read back correctly.
                reader.setTextMangler(new TextObfuscator(92));
                DocumentInfo doc = reader.readTree(din, baseURI, getConfiguration());
                doc.setSystemId(href);
                return doc;
            }
        } catch (IOException e) {
            throw new XPathException("Error opening packaged stylesheet file " + href + (base == null ? "" : " in " + base), e);
        }
        // Any href that is neither a known .zip nor a found .pxsl entry falls back to standard
        // resolution.
        return super.resolve(href, base);
    }

}
