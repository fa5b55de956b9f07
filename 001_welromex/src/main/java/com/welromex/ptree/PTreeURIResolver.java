package com.welromex.ptree;

import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * The URIResolver installed by <code>setParameterizedURIResolver()</code>: a StandardURIResolver
 * that recognizes query parameters in URIs (such as <code>?strip-space=yes</code>) and that
 * reads a URI ending in ".ptree" as a PTree file.
 */

public class PTreeURIResolver extends StandardURIResolver {

    public PTreeURIResolver() {
        // Query parameters must be recognized so that options such as strip-space are taken off
        // the URI, and href arrives here without a query part.
        setRecognizeQueryParameters(true);
    }

    /**
     * Handle a PTree source file
     * @param href the relative URI, without any query part
     * @param base the base URI
     * @return a PTreeSource for the absolute URI
     * @throws XPathException if the URI cannot be resolved against the base
     */

    @Override
    protected Source getPTreeSource(String href, String base) throws XPathException {
        try {
            // Made absolute here because PTreeSource opens the URI directly with java.net.URL,
            // which takes no base.
            return new PTreeSource(ResolveURI.makeAbsolute(href, base).toString());
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid URI " + href + " - base " + base, e);
        }
    }
}
