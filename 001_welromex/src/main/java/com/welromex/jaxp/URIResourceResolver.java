package com.welromex.jaxp;

import com.welromex.schema.sdoc.LSSchemaResolver;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A URIResolver that locates resources (for example documents read by doc() in assertions, or
 * external entities) through a JAXP (DOM Level 3) LSResourceResolver, as set on a SchemaFactory or
 * Validator.
 */

public class URIResourceResolver implements URIResolver {

    /**
     * The resource type passed to the LSResourceResolver for XML documents
     */
    private static final String XML_RESOURCE_TYPE = "http://www.w3.org/TR/REC-xml";

    private LSResourceResolver resolver;

    public URIResourceResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Get the LSResourceResolver that this URIResolver wraps
     * @return the LSResourceResolver
     */

    public LSResourceResolver getLSResourceResolver() {
        return resolver;
    }

    /**
     * Resolve a URI through the LSResourceResolver
     * @param href the relative URI
     * @param base the base URI
     * @return the Source, or null if the LSResourceResolver returns nothing, so that the standard
     * URIResolver is used
     * @throws TransformerException if the LSInput it returns has no usable content
     */

    public Source resolve(String href, String base) throws TransformerException {
        // With no LSResourceResolver set, returning null lets the caller fall back to its standard
        // resolution.
        if (resolver == null) {
            return null;
        }
        // The namespace URI and public id are passed as null; only the href and base identify the
        // resource.
        LSInput in = resolver.resolveResource(XML_RESOURCE_TYPE, null, null, href, base);
        if (in == null) {
            return null;
        }
        // An LSInput with no usable content makes this throw TransformerException rather than
        // return null.
        return LSSchemaResolver.makeSource(in);
    }
}
