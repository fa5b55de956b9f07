package com.welromex.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;

import java.io.Serializable;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The SchemaReference acts as a factory to create validators and validator
 * handlers to validate source instance documents. It extends
 * javax.xml.validation.Schema.
 */
public class SchemaReference extends Schema implements Serializable {

    /**
     * Schema objects are shared across validators. Each validator makes its own pipeline
     * configuration from this schema's configuration.
     */
    private PreparedSchema schema;

    public SchemaReference(PreparedSchema schema) {
        this.schema = schema;
    }

	  /**
     * Internal method: get the PreparedSchema used as the basis of this schema object.
     * Note this is NOT part of the JAXP-defined API
     */

    public PreparedSchema getPreparedSchema() {
        return schema;
    }

	  /**
	 	 * Creates a new ValidatorImpl for this schema.
	 	 */
    public Validator newValidator() {
        PipelineConfiguration pipe = schema.getConfiguration().makePipelineConfiguration();
        // Validation errors are reported and validation continues, rather than stopping at the
        // first error.
        pipe.setRecoverFromValidationErrors(true);
        return new ValidatorImpl(pipe, schema);
    }

	  /**
	   * Creates a new ValidatorHandlerImpl for this schema.
	   */
    public ValidatorHandler newValidatorHandler() {
        EnterpriseConfiguration config = schema.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TypedContentHandler proxy = new TypedContentHandler();
        proxy.setPipelineConfiguration(pipe);

        // This is a dummy initial content handler.

        proxy.setUnderlyingContentHandler(new XMLFilterImpl());

        ParseOptions options = new ParseOptions();
        // The numeric codes 1 for validation and 0 for space stripping are passed straight to
        // ParseOptions.
        options.setSchemaValidationMode(Validation.STRICT);
        options.setStripSpace(0);
        options.setCheckEntityReferences(true);
        pipe.setParseOptions(options);

        // The validator writes into the proxy. The chain is rch, then the validator, then the
        // proxy, then the user handler.
        Receiver realValidator = config.getDocumentValidator(proxy, schema.getSystemId(), options);

        ReceivingContentHandler rch = new ReceivingContentHandler();
        rch.setReceiver(realValidator);
        rch.setPipelineConfiguration(pipe);

        ValidatorHandlerImpl val = new ValidatorHandlerImpl();
        val.setPipelineConfiguration(pipe);
        val.setReceivingContentHandler(rch);
        val.setFinalProxy(proxy);

        return val;
    }
}
