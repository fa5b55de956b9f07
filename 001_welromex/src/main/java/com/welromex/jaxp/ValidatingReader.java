package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * This class implements the org.xml.sax.XMLReader interface. It is intended for use
 * in applications that use this interface rather than using the JAXP validation API.
 * <p>
 * This class (a) recognizes features and properties needed to configure validation,
 * (b) otherwise requests changes to the underlying parser, (c) takes a SAX-stream
 * from that parser and passes it through a validator.
 * </p>
 */


public class ValidatingReader implements XMLReader {

    private EnterpriseConfiguration config;
    private XMLReader parser;
    private ContentHandler contentHandler;


    public ValidatingReader() {
        // Uses the parser supplied by a fresh configuration.
        this(new EnterpriseConfiguration());
    }

    public ValidatingReader(EnterpriseConfiguration config) {
        this(config, config.getSourceParser());
    }

    public ValidatingReader(EnterpriseConfiguration config, XMLReader parser) {
        this.config = config;
        this.parser = parser;
    }

    /**
    * @param name - property URI
    * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
    * @throws SAXNotSupportedException If the value of the feature is invalid.
    */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Names in the Saxon namespace are answered from the configuration. All other names go to
        // the underlying parser.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                Object result = config.getConfigurationProperty(name);
                if (result instanceof Boolean) {
                    return ((Boolean)result).booleanValue();
                } else {
                    // Names that exist but are not boolean are reported as not recognised, because
                    // a feature must be boolean.
                    throw new SAXNotRecognizedException("Feature name " + name + " is recognized, but is not boolean");
                }
            } catch (IllegalArgumentException e) {
                throw new SAXNotRecognizedException(e.getMessage());
            }
        } else {
            return parser.getFeature(name);
        }

    }

    /**
     * Set the requested feature. Saxon features of the Configuration use the general
     * URL-based API for setting and getting properties; this API is therefore borrowed
     * for setting boolean features.
     * <p>
     * Validation features that this class accepts and ignores are:<ul>
     * <li>"http://xml.org/sax/features/validation"</li>
     * <li>"http://apache.org/xml/features/validation/schema"</li>
     * <li>"http://apache.org/xml/features/validation/schema-full-checking"</li>
     * </ul>
     *</p>
     * @param name - property URI
     * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
     * @throws SAXNotSupportedException If the value of the feature is invalid.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Setting a boolean property on the configuration stands in for setting a SAX feature.
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setBooleanProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://xml.org/sax/features/validation")
                || name.equals("http://apache.org/xml/features/validation/schema")
                || name.equals("http://apache.org/xml/features/validation/schema-full-checking")) {
            // no action
        } else {
            // Don't know (while we're just a pipe-through) what features the underlying parser may support
            parser.setFeature(name, value);
        }
    }

    /**
    * @param name - property URI
    * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
    * @throws SAXNotSupportedException  If the value of the feature is invalid.
    */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                return config.getConfigurationProperty(name);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else {
            return parser.getProperty(name);
        }

    }

    /**
     * Set the requested property.
     * <p>
     * Input validation properties that this class recognizes are:</p><ul>
     * <li>"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation"</li>
     * <li>"http://apache.org/xml/properties/schema/external-schemaLocation"</li>
     * </ul>
     * @param name - property URI
     * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
     * @throws SAXNotSupportedException If the value of the feature is invalid.
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.startsWith("http://saxon.sf.net/")) {
            try {
                config.setConfigurationProperty(name, value);
            } catch (IllegalArgumentException err) {
                throw new SAXNotRecognizedException(err.getMessage());
            }
        } else if (name.equals("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation")) {
            try {
                // A ClassCastException is thrown if the value is not a String. The schema is
                // loaded straight away, not when parsing begins.
                config.addSchemaSource(new StreamSource((String)value));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in no-namespace schema document: " + err.getMessage());
            }

        } else if (name.equals("http://apache.org/xml/properties/schema/external-schemaLocation")) {
            // The value must hold a namespace URI, a space, then a location. A value that starts
            // with a space or contains none is rejected.
            int space = value.toString().indexOf(' ');
            if (space<=0) {
                throw new SAXNotSupportedException("Value of property " + name + " contains no space. " +
                        "Value should contain namespace URI and schema location URI, space-separated.");
            }
            // The namespace part is discarded. Only the text after the first space is loaded, so a
            // second pair in the value is included in that location string.
            String locationURI = value.toString().substring(space+1);
            try {
                config.addSchemaSource(new StreamSource(locationURI));
            } catch (SchemaException err) {
                throw new SAXNotSupportedException("Error in schema document: " + err.getMessage());
            }
        } else {// Don't know (while we're just a pipe-through) what properties the underlying parser may support
            parser.setProperty(name, value);
        }
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver() {
        return parser.getEntityResolver();
    }

    public void setDTDHandler(DTDHandler handler) {
        parser.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler() {
        return parser.getDTDHandler();
    }

    /**
     * The handler is only stored here. It is wired in behind the validator on each parse call.
     */
    public void setContentHandler(ContentHandler handler) {
        this.contentHandler = handler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        // Errors from validation also go to this handler, because setValidator wraps the parser's
        // ErrorHandler.
        parser.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
        return parser.getErrorHandler();
    }

    public void parse(InputSource input) throws IOException, SAXException {
        // The validating pipeline is rebuilt before every parse. This picks up the current content
        // handler, error handler and the schemas loaded so far.
        setValidator(input.getSystemId());
        parser.parse(input);
    }

    public void parse(String systemId) throws IOException, SAXException {
        setValidator(systemId);
        parser.parse(systemId);
    }

    private void setValidator(String systemId) {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The parser's handler is read now. If it is changed later, this parse still reports to
        // the handler read here.
        pipe.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(parser.getErrorHandler()));

        Receiver output;
        if (contentHandler == null) {
            // With no content handler, validated events are discarded and only the validation
            // errors matter.
            output = new Sink(pipe);
        } else {
            ContentHandlerProxy chp = new ContentHandlerProxy();
            chp.setUnderlyingContentHandler(contentHandler);
            chp.setPipelineConfiguration(pipe);
            output = chp;
        }

        ParseOptions options = pipe.getParseOptions();
        options.setCheckEntityReferences(true);
        // Lax mode is kept, and every other value becomes strict.
        options.setSchemaValidationMode(config.getSchemaValidationMode()==Validation.LAX ? Validation.LAX : Validation.STRICT);
        // The top-level element and type constraints are copied from the configuration's defaults
        // for each parse.
        options.setTopLevelElement(config.getParseOptions().getTopLevelElement());
        options.setTopLevelType(config.getParseOptions().getTopLevelType());
        options.setStripSpace(0);
        Receiver receiver = config.getDocumentValidator(output, systemId, options);

        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setPipelineConfiguration(output.getPipelineConfiguration());
        rch.setReceiver(receiver);

        // This replaces any ContentHandler on the parser, so the parser's getContentHandler now
        // returns the pipeline, not the user handler.
        parser.setContentHandler(rch);
    }

}
