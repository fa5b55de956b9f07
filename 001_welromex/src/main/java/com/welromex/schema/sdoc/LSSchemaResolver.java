package com.welromex.schema.sdoc;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

/**
 * A SchemaURIResolver that locates schema documents (for xs:include, xs:import, xs:redefine,
 * xs:override and xsi:schemaLocation) through a JAXP (DOM Level 3) LSResourceResolver, as set on a
 * SchemaFactory or Validator.
 */

public class LSSchemaResolver implements SchemaURIResolver {

    private LSResourceResolver resolver;
    private Configuration config;

    /**
     * Create a resolver
     * @param resolver the LSResourceResolver supplied by the application
     * @param config the configuration
     */

    public LSSchemaResolver(LSResourceResolver resolver, Configuration config) {
        this.resolver = resolver;
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Resolve the locations of schema documents. Each location hint (or, when there are none, the
     * namespace alone) is passed to the LSResourceResolver.
     * @param targetNamespace the target namespace of the schema required, or null
     * @param baseURI the base URI of the referring module
     * @param locations the location hints
     * @return the sources found; or null if the LSResourceResolver returned nothing, so that the
     * standard resolver is used instead
     * @throws XPathException if an LSInput holds no usable content
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        // With no resolver set, null makes the caller use the standard resolution instead.
        if (resolver == null) {
            return null;
        }
        // An empty target namespace is passed to the LSResourceResolver as null, which is how DOM
        // Level 3 Load and Save represents no namespace.
        String ns = (targetNamespace == null || targetNamespace.length() == 0 ? null : targetNamespace);
        List<Source> sources = new ArrayList<Source>(locations.length);
        // With no location hints, the namespace alone is offered once, with a null system ID.
        if (locations.length == 0) {
            LSInput in = resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, ns, null, null, baseURI);
            if (in != null) {
                sources.add(makeSource(in));
            }
        }
        for (String location : locations) {
            // The resolver is called once per hint. A hint for which it returns null is dropped
            // without any error.
            LSInput in = resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, ns, null, location, baseURI);
            if (in != null) {
                sources.add(makeSource(in));
            }
        }
        // Null, rather than an empty array, makes the caller fall back to the standard resolver.
        if (sources.isEmpty()) {
            return null;
        }
        return sources.toArray(new Source[sources.size()]);
    }

    /**
     * Make a Source from an LSInput, taking the first of character stream, byte stream, string data
     * and system ID that is present (the order of precedence of DOM Level 3 Load and Save)
     * @param in the LSInput
     * @return the corresponding Source
     * @throws XPathException if the LSInput holds none of these
     */

    public static Source makeSource(LSInput in) throws XPathException {
        InputSource is = new InputSource();
        if (in.getCharacterStream() != null) {
            is.setCharacterStream(in.getCharacterStream());
        } else if (in.getByteStream() != null) {
            is.setByteStream(in.getByteStream());
            // The encoding is copied only alongside a byte stream, because a character stream is
            // already decoded.
            is.setEncoding(in.getEncoding());
        } else if (in.getStringData() != null) {
            is.setCharacterStream(new StringReader(in.getStringData()));
        } else if (in.getSystemId() == null) {
            throw new XPathException("The LSInput returned by the LSResourceResolver has no content and no system ID");
        }
        // The system ID is set even when content is supplied, so that it can act as the base URI
        // for relative locations within the document. When the LSInput has only a system ID, the
        // parser reads from that location.
        is.setSystemId(in.getSystemId());
        is.setPublicId(in.getPublicId());
        SAXSource source = new SAXSource(is);
        source.setSystemId(in.getSystemId());
        return source;
    }
}
