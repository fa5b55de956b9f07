package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.LSSchemaResolver;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
* This class implements the javax.xml.validation.SchemaFactory interface defined in JSR 206 (Java API for XML Processing 1.3)
*/

public class SchemaFactoryImpl extends SchemaFactory {

    /**
     * Language-identifier for the W3C XML Schema language specification
     */

    public static final String XSD_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema";

    /**
     * Language-identifier for the W3C XML Schema version 1.0 language specification
     */

    public static final String XSD10_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.0";

    /**
     * Language-identifier for the W3C XML Schema version 1.1 language specification
     */

    public static final String XSD11_LANGUAGE_IDENTIFIER = "http://www.w3.org/XML/XMLSchema/v1.1";


    /**
     * Shared by every Schema this factory returns. Sources added through newSchema accumulate
     * here, so a later Schema also holds components loaded for an earlier one.
     */
    EnterpriseConfiguration config;

    public SchemaFactoryImpl() {
        // Calls this constructor's own setters on the new configuration. The factory is registered
        // as the configuration's processor.
        config = new EnterpriseConfiguration();
        config.setProcessor(this);
        // Timing is enabled only around the licence check, so that step is timed. It is switched
        // off again before any schema work starts.
        config.setTiming(true);
        config.checkLicensedFeature(1, "schema processing");
        config.setTiming(false);
    }

    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
        // The supplied configuration is used as it is. Unlike the no-argument constructor, this
        // sets neither processor nor timing.
        config.checkLicensedFeature(1, "schema processing");
    }

    /**
     * Determines if this SchemaFactory supports the specified schema language.
     *
     * @param schemaLanguage Schema language to be tested. Must be non-null.
     * @return true if schemaLanguage is supported, otherwise false.
     * @throws NullPointerException if schemaLanguage is null.
     */
    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        // Delegates to the version-aware check. Probing a versioned identifier therefore changes
        // the configuration even when only debugging output is wanted.
        boolean ok = isSchemaLanguageSupportedX(schemaLanguage);
        // Any value of the jaxp.debug system property, including an empty one, turns on this
        // trace.
        if (System.getProperty("jaxp.debug") != null) {
            config.getStandardErrorOutput().println(
                    "Calling com.welromex.SchemaFactoryImpl.isSchemaLanguageSupported(\"" + schemaLanguage + "\");" +
                    " returning " + ok);

        }
        return ok;

    }

    // Selecting a specific XSD version also sets that version in the configuration
     private boolean isSchemaLanguageSupportedX(String schemaLanguage) {
        // Asking about a versioned identifier has a side effect: the configuration's XSD version
        // is changed. A null argument throws NullPointerException here, as the interface contract
        // requires.
        if (schemaLanguage.equals(XSD11_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
            return true;
        } else if (schemaLanguage.equals(XSD10_LANGUAGE_IDENTIFIER)) {
            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.0");
            return true;
        }
        // Unversioned identifiers are accepted but leave the configured XSD version unchanged.
        return (schemaLanguage.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI) ||
        	schemaLanguage.equals(XSD_LANGUAGE_IDENTIFIER));
	}

    /**
     * @param errorHandler  An ErrorHandler to set.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // A SAX ErrorHandler cannot be installed directly. It is adapted to an ErrorListener,
        // which getErrorHandler unwraps again.
        config.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Get the current ErrorHandler.
     *
     * @return  The current ErrorHandler, or null if one has not been set.
     */
    public ErrorHandler getErrorHandler() {
        // Returns null when some other ErrorListener was installed directly on the configuration,
        // even though a listener is active.
        if (config.getErrorListener() instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler) config.getErrorListener()).getErrorHandler();
        } else {
            return null;
        }
    }

    /**
     * Set the resource resolver to be used when creating Source objects for
     * included or imported schema documents.
     */

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // Both resolvers are replaced together: one for general URIs, one for schema imports and
        // includes. Setting only one would leave the two kinds of lookup inconsistent.
        config.setURIResolver(new URIResourceResolver(resourceResolver));
        config.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, config));
    }

    /**
     * Get the resource resolver in use.
     */

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = config.getURIResolver();
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver)resolver).getLSResourceResolver();
        } else {
            return null;   // unknown when user-defined URIResolvers are in use
        }
    }

	/**
	 * constructs a new Schema instance and makes it ready to be used. The newly returned schema will expand any
	 * external resource such as &lt;xs:include&gt; and &lt;xs:import&gt;.
	 *
	 * @param sources Array of Source for the schema documents.
	 * @return the new Schema object
	 */

    public Schema newSchema(Source[] sources) throws SAXException {

        // The listener is read once, before loading. Every source in this call reports to it.
        ErrorListener listener = config.getErrorListener();

        try {
            for (Source source: sources) {
                // Sources are loaded in array order. A failure stops the loop, but the documents
                // already added stay in the configuration.
                config.addSchemaSource(source, listener);
            }
        } catch (SchemaException e) {
            throw new SAXException(e);
        }

        // The result wraps the configuration's combined schema, not just the components from these
        // sources.
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Creates a Schema object based on the schema components already loaded into the configuration.
     *
     * @return A Schema object.
     */
    public Schema newSchema() {
        return new SchemaReference(config.getSuperSchema());
    }

    /**
     * Gets the value of the specified property from the Saxon configuration.
     *
     * @param name - property URI
     * @return  current setting of the property
     * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
     * @throws SAXNotSupportedException  If the value of the feature is invalid.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            return config.getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            // Unknown names are reported as not supported rather than not recognised.
            throw new SAXNotSupportedException(err.getMessage());
        }

    }

    /**
    * Sets the value of a property in the Saxon configuration.
    *
    * @param name - property URI
    * @param object - property value
    * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
    * @throws SAXNotSupportedException If the value of the feature is invalid.
    */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            config.setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }

    }

    /**
     * Get the configuration object
     *
     * @return the implied Saxon Configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

}
