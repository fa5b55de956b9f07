package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.trans.XPathException;

/**
 * A Source that identifies a document held in PTree format. Supplied to a
 * ProfessionalConfiguration (for example to <code>buildDocument()</code> or as the input of a
 * transformation), it is resolved by loading the PTree file as a tree; this requires a licence
 * for the professional features.
 */

public class PTreeSource implements Source {

    private String systemId;

    /**
     * Create a PTreeSource
     * @param systemId the absolute URI of the PTree file
     */

    public PTreeSource(String systemId) {
        this.systemId = systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Read the PTree file and build the document it holds
     * @param config the Configuration whose name pool the document uses
     * @return the document node of the tree read
     * @throws XPathException if the file cannot be read or is not a valid PTree
     */

    public DocumentInfo load(Configuration config) throws XPathException {
        try {
            // systemId must be an absolute URI that java.net.URL can open. A malformed one throws
            // MalformedURLException, an IOException, which is reported below.
            InputStream is = new URL(systemId).openStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(is));
            try {
                return new PTreeReader().readTree(in, systemId, config);
            } finally {
                // Closed whether or not reading succeeds; closing the DataInputStream also closes
                // the stream beneath it.
                in.close();
            }
        } catch (IOException e) {
            // Every I/O failure, a bad URL included, becomes an XPathException that names the
            // file.
            throw new XPathException("Failed to read PTree file " + systemId, e);
        }
    }
}
