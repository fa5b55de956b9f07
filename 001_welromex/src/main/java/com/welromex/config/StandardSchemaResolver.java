package com.welromex.config;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;

public class StandardSchemaResolver implements SchemaURIResolver {

    private EnterpriseConfiguration config;

    public StandardSchemaResolver() {
    }

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        // Only an EnterpriseConfiguration is accepted; any other Configuration fails here with a
        // ClassCastException.
        this.config = (EnterpriseConfiguration)config;
    }

    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    /**
     * Resolve the location hints for a schema document.
     * <ul>
     * <li>For the XLink namespace with no location, or with the standard XLink schema location,
     * the built-in copy of the XLink schema is returned.</li>
     * <li>If a schema for the target namespace is already available and multiple schema imports
     * are not enabled, an empty array is returned.</li>
     * <li>Otherwise each location is resolved using the application-defined URIResolver, if any,
     * falling back to the system URIResolver.</li>
     * </ul>
     *
     * @param targetNamespace The target namespace of the schema document
     * @param baseURI         The base URI used to resolve the relative locations
     * @param locations       The location hints
     * @return an array of Source objects. The processor will attempt to load a schema document
     *         based on each of the Sources supplied.
     */

    public Source[] resolve(String targetNamespace,
                            String baseURI,
                            String[] locations) throws XPathException {
        // The no-argument constructor leaves config null, so setConfiguration must be called
        // before resolve.
        if (config == null) {
            throw new NullPointerException("No configuration supplied to schema URI resolver");
        }
        // If the schema namespace is http://www.w3.org/1999/xlink, and the location is unknown, the built-in XLink schema is used.
        if ("http://www.w3.org/1999/xlink".equals(targetNamespace) &&
                (locations == null || locations.length == 0 || locations[0].equals("http://www.w3.org/1999/xlink.xsd"))) {
            InputSource is = StandardEntityResolver.fetch("w3c/xlink/xlink.xsd", config);

            return new Source[]{new SAXSource(is)};
        }

        try {
            // The property value is unboxed directly, so it must be a non-null Boolean.
            if (config.isSchemaAvailable(targetNamespace) &&
                    !(Boolean) config.getConfigurationProperty("http://saxon.sf.net/feature/multipleSchemaImports")) {
                // A schema for this namespace is already loaded and multiple schema imports
                // are not enabled: ignore the new schema import.
                return EMPTY_SOURCE_ARRAY;
            }
            URIResolver uriResolver = config.getURIResolver();
            // For any other namespace, locations must be non-null; an empty array yields an empty
            // result.
            Source[] sources = new Source[locations.length];
            for (int i = 0; i < locations.length; i++) {
                if (uriResolver != null) {
                    sources[i] = uriResolver.resolve(locations[i], baseURI);
                }
                // A null from the application resolver falls through to the system resolver for
                // that location only.
                if (sources[i] == null) {
                    sources[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);
                }
            }
            return sources;
        } catch (TransformerException e) {
            // Resolver failures are rethrown as XPathException so callers see a single exception
            // type.
            throw XPathException.makeXPathException(e);
        }

    }

}
