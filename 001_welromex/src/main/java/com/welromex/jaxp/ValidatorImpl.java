/*
 * Validates a Source against a prepared schema held in a configuration, sending the result events
 * either to a serializer for the given Result or to a Sink that discards them. The constructor
 * registers the schema with the pipeline's configuration, so later validate calls rely on that
 * configuration. Error handlers, resource resolvers and properties are stored on the pipeline or
 * its configuration. A nested adapter lets a SAX ErrorHandler serve as a JAXP ErrorListener and
 * converts exceptions both ways. A TransformerException raised during validation is unwrapped back
 * into the SAX or IO exception it carries.
 */
package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.sdoc.LSSchemaResolver;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Validator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.Validation;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class ValidatorImpl extends Validator {

    /**
     * Holds all of this validator's state: its error listener, its resolvers and the route to the
     * shared configuration.
     */
    private PipelineConfiguration pipe;

    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        super();
        try {
            this.pipe = pipe;
            // The cast requires that the pipeline came from an EnterpriseConfiguration; any other
            // Configuration gives a ClassCastException here.
            EnterpriseConfiguration config = (EnterpriseConfiguration)pipe.getConfiguration();
            config.addSchema(schema);
        } catch (TransformerConfigurationException e) {
            // A failure to add the schema is rethrown as an unchecked exception that keeps only
            // the message, not the cause.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    /**
     * Resets this Validator. This implementation does nothing.
     */
    public void reset() {
        // nothing to do
    }

    /**
     * Validates the specified input source/result pair
     * @param source
     * @param result
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public void validate(Source source, Result result) throws SAXException, IOException {
    	try {
    	Receiver out;
    	// With no Result, events go to a Sink, so the call only reports validation errors and
    	// produces no output.
    	if (result == null) {
            out = new Sink(pipe);
    	} else {
            SerializerFactory sf = pipe.getConfiguration().getSerializerFactory();
            // The serializer gets an empty Properties object, so no output properties are set
            // here.
            out = sf.getReceiver(result, pipe, new Properties());
    	}
        // Each call builds fresh options with strict validation, whatever validation mode the
        // configuration itself uses.
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.STRICT);
    	Sender.send(source, out, options);
    	} catch (TransformerException e) {
            // The nested cause is rethrown as is when it is a SAXException or IOException; any
            // other failure is wrapped in a new SAXException.
            if (e.getException() instanceof SAXException) {
                throw (SAXException)e.getException();
            } else if (e.getException() instanceof IOException) {
                throw (IOException)e.getException();
            } else {
                throw new SAXException(e);
            }
    	}
    }

    /**
     * @param errorHandler  An ErrorHandler to set.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // This replaces the pipeline's current listener, and getErrorHandler can recover the
        // handler only from this wrapper type.
        pipe.setErrorListener(new ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Get the current ErrorHandler.
     *
     * @return  The current ErrorHandler, or null if one has not been set.
     */
    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        if (listener instanceof ErrorListenerWrappingErrorHandler) {
            return ((ErrorListenerWrappingErrorHandler)listener).getErrorHandler();
        } else {
            // Also null when the listener was set by other means than setErrorHandler.
            return null;
        }
    }

    /**
     * Set the resource resolver used to locate documents and schema documents.
     */
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        // Both ordinary document URIs and schema document URIs are resolved through the same
        // LSResourceResolver.
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
    }

    /**
     * Get the resource resolver in use.
     */
    public LSResourceResolver getResourceResolver() {
        URIResolver u = pipe.getURIResolver();
        if (u instanceof URIResourceResolver) {
            return ((URIResourceResolver)u).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Adapts a SAX ErrorHandler to the ErrorListener interface, so errors the pipeline reports
     * reach the handler as SAXParseExceptions.
     */
    public static class ErrorListenerWrappingErrorHandler implements ErrorListener {
        private ErrorHandler handler;

        public ErrorListenerWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        public void warning(TransformerException exception) throws TransformerException {
            try {
                handler.warning(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        public void error(TransformerException exception) throws TransformerException {
            try {
                handler.error(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        public void fatalError(TransformerException exception) throws TransformerException {
            try {
                handler.fatalError(toSAXException(exception));
            } catch (SAXException e) {
                throw toJAXPException(e);
            }
        }

        private SAXParseException toSAXException(TransformerException err) {
            // A wrapped SAXParseException is passed on unchanged, so the handler sees the original
            // parser location.
            if (err.getException() instanceof SAXParseException) {
                return (SAXParseException)err.getException();
            }
            SourceLocator loc = err.getLocator();
            // SAXParseException needs a SAX Locator, so any other SourceLocator is wrapped in
            // ExpressionLocation; a null locator stays null.
            if (loc != null && !(loc instanceof Locator)) {
               loc = new ExpressionLocation(loc);
            }
            return new SAXParseException(err.getMessage(), (Locator)loc, err);
        }

        private TransformerException toJAXPException (SAXException err) {
            // Converts in the opposite direction: if the handler rethrew the TransformerException
            // it was given, that same exception is passed back instead of a new wrapper.
            if (err.getException() instanceof TransformerException) {
                return (TransformerException)err.getException();
            } else {
                return new TransformerException(err);
            }
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }
    }

    /**
     * Get the configuration object
     * @return the implied Saxon Configuration
     */

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Gets the value of the specified property from the Saxon configuration.
     * @param name - property URI
     * @throws org.xml.sax.SAXNotRecognizedException Indicates that the feature value can't be accessed.
     * @throws org.xml.sax.SAXNotSupportedException  If the value of the feature is invalid.
     */
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            // Properties are read from and written to the configuration, which SchemaReference
            // also uses for the validators it creates.
            return pipe.getConfiguration().getConfigurationProperty(name);

        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * @param name - property URI
     * @param object - property value
     * @throws SAXNotRecognizedException Indicates that the feature value can't be accessed.
     * @throws SAXNotSupportedException  If the value of the feature is invalid.
     */
    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        try {
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

}
