package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaDocumentTransformer;
import com.welromex.schema.sdoc.SchemaElement;
import com.welromex.schema.sdoc.SchemaReader;
import com.welromex.schema.sdoc.XSDSchema;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AnyURIValue;

/**
 * A SchemaCompiler performs all the actions needed to read an XML representation of
 * a schema document, check that it is valid, and (optionally) initialize all the data
 * structures needed to validate instances against that schema.
 */

public class SchemaCompiler implements ISchemaCompiler {

    private EnterpriseConfiguration config;      // the configuration
    private PreparedSchema preparedSchema;
    /**
     * Two-element array: index 0 is the lower limit and index 1 the upper limit, as built by
     * setOccurrenceLimits.
     */
    private int[] occurrenceLimits;
    private SchemaURIResolver schemaURIResolver; // handler for schema location resolution
    private HashMap<IdentityConstraintReference, SchemaType> identityConstraintsAwaitingTypeChecking =
            null; // do dynamic type checking of identity constraints after full schema resolution
    private ErrorListener listener;   // keeps track of the error handler
    private int errorCount = 0;
    private int xsdlVersion = 10;
    private boolean deferValidation;
    /**
     * Keys combine system ID and target namespace with "##", so one document read under two
     * namespaces, as happens with chameleon includes, is cached as separate entries.
     */
    private HashMap<String, XSDSchema> documentsAlreadyRead = new HashMap<String, XSDSchema>(10);
    // Documents that have already been read, indexed by systemID and target namespace

    // The documentsBeingRead list is needed because schemas can include themselves.

    private HashSet<String> documentsBeingRead = new HashSet<String>(10);
    // Documents that are currently being read (used to prevent the same document being
    // read twice)

    private PipelineConfiguration pipelineConfiguration;

    private SchemaDocumentTransformer chameleonTransformer = null;
    private SchemaDocumentTransformer overrideTransformer = null;

    /**
     * Create a new SchemaCompiler initialised to the settings in the associated configuration
     * @param config the associated configuration frmo which settings such as error handlers are
     * initially taken.
     */

    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.listener = config.getErrorListener();
        schemaURIResolver = config.getSchemaURIResolver();
        // The occurrence limits start from the configuration and can be overridden for this
        // compiler alone.
        occurrenceLimits = config.getOccurrenceLimits();
    }

    /**
     * Get the configuration with which this SchemaCompiler is associated: for an EnterpriseSchemaCompiler
     * this is always an EnterpriseConfiguration
     * @return the Configuration
     */

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the NamePool used by this SchemaCompiler
     * @return the NamePool
     */

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the language version that schema documents are required to conform to. The default value is 10
     * (XSD 1.0).
     * @param version the version number to be set, for example 10 or 11
     */

    public void setLanguageVersion(int version) {
        xsdlVersion = version;
    }

    /**
     * Get the language version to be used for schema documents read with this SchemaCompiler. If no language
     * version has been explicitly set, the default is 10 (XSD 1.0).
     * @return the language version for which the schema is to be compiled
     */

    public int getLanguageVersion() {
        return xsdlVersion;
    }

    /**
     * Set the deferred validation mode. If this is set, then a call on readSchema() will not cause
     * immediate validation of the schema; instead the schema components are retained in the
     * prepared schema for later validation.
     * @param defer true if compilation is to be deferred
     */

    public void setDeferredValidationMode(boolean defer) {
        deferValidation = defer;
    }

    /**
     * Determine the deferred validation mode. See setDeferredValidationMode.
     * @return true if compilation is to be deferred
     */

    public boolean isDeferredValidationMode() {
        return deferValidation;
    }

    /**
     * Set the compiled schema to which this SchemaCompiler is contributing.
     * @param schema the schema to be used
     */

    public void setPreparedSchema(PreparedSchema schema) {
        preparedSchema = schema;
    }

    /**
     * Get the compiled schema to which this SchemaCompiler is contributing. Note that the
     * PreparedSchema may not be fully populated or valid until compilation is complete.
     * @return the PreparedSchema
     */

    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }

    /**
     * Get the ErrorListener used to report errors found in schemas
     * @return the ErrorListener that handles user notifications
     */

    public ErrorListener getErrorListener() {
        // A default listener is created lazily, so a null set through setErrorListener is replaced
        // on the next call.
        if (listener == null) {
            listener = new StandardErrorListener();
            ((StandardErrorListener)listener).setErrorOutput(config.getStandardErrorOutput());
        }
        return listener;
    }

    /**
     * Set the ErrorListener used to report errors found in schemas
     */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Get the number of errors found
     * @return the total number of errors encountered
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Set limits on the values of minOccurs and maxOccurs that can be handled.
     * This intended for testing the limits on schema validation.
     * @param minimum the lower limit
     * @param maximum the upper limit; must be greater than the minimum
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // The lower limit must be at least 1 and strictly below the upper limit; for example 1 and
        // 1 is rejected.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the limits on maxOccurs that have been defined for any schema processed using this
     * SchemaCompiler
     * @return the limits on maxOccurs
     */

    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    /**
     * Indicate that a schema document with a given system ID is currently being read
     * @param systemId the system identifier of the document
     */

    public void setBeingRead(String systemId) {
        // Callers check isBeingRead before reading so a schema that includes itself is not read
        // recursively forever.
        documentsBeingRead.add(systemId);
    }

    /**
     * Ask whether the document with a given system ID is currently being read
     * @param systemId the system identifier of the document
     * @return true if the document is currently being read
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Indicate that a schema document has been fully read
     * @param systemId the system id of the document
     * @param schema the document that has been fully read
     */

    public void markAsRead(String systemId, XSDSchema schema) {
        // A document leaves the in-progress set only when it is recorded as read, so an abandoned
        // read leaves its ID marked as in progress.
        documentsBeingRead.remove(systemId);
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    /**
     * Get a document that has already been read
     * @param systemId the system id of the document
     * @param targetNamespace the target namespace of the document
     * @return the document, if it has already been read
     */

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        // The lookup must use the same key format as markAsRead, including the "##" separator.
        return documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    /**
     * Get the Pipeline Configuration. Used if an error is encountered after schema reading, when
     * we want to allow the use of a filter such as SourceLocationFilter..
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /**
     * Set a pipeline configuration to be used if necessary
     * @param pipelineConfiguration the pipeline configuration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    /**
     * Get the SchemaURIResolver associated with this SchemaCompiler
     * @return the SchemaURIResolver
     */

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Read a single schema document, provided directly as a source.
     * This method adds the supplied schema document to the PreparedSchema used by this SchemaCompiler.
     * @param schemaSource The schema document to be read
     * @throws SchemaException if any error is encountered in processing the schema. The
     * detailed complaints will have been sent to the ErrorListener.
     */

    public void addSchemaSource(Source schemaSource)
            throws SchemaException {
        addSchemaSource(schemaSource, getErrorListener());
    }

    /**
     * Read a single schema document, provided directly as a source, with control over the
     * error handling. This method adds the supplied schema document to the PreparedSchema used by this SchemaCompiler.
     * @param schemaSource The schema document to be read
     * @param errorListener an ErrorListener to use for schema errors. If null
     * is supplied, the ErrorListener defined within this SchemaCompiler is used.
     * @throws SchemaException if any error is encountered in processing the schema. The
     * detailed complaints will have been sent to the ErrorListener.
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener)
            throws SchemaException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // A null listener argument falls back to this compiler's listener rather than leaving the
        // pipeline without one.
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, this, pipe, null);
        processSchemaDocument(schemadoc, null, null);
    }

    /**
     * Read a schema from a given location, and add it to this SchemaCompiler.
     *
     * @param pipe the Saxon PipelineConfiguration to be used during reading.
     * Relevant properties of the pipeline configuration include the ErrorListener
     * @param baseURI The base URI to be used for resolving a relative schema location
     * @param schemaLocation a relative or absolute URI giving the location of a schema document
     * @param namespace The expected target namespace, which may be null. If this is supplied, the
     * SchemaCompiler verifies that the target namespace of the supplied document is the same as this
     * namespace value.
     * @return the target namespace of the supplied schema
     * @throws SchemaException if any error is encountered in processing the schema. The
     * detailed complaints will have been sent to the ErrorListener.
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String namespace)
            throws SchemaException {
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, namespace);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
        return (processSchemaDocument(schemadoc, schemaLocation, namespace));
    }

    /**
     * Process a schema document that has been read from a single source
     * @param schemadoc the schema document
     * @param schemaLocation (optional) the System ID of the schema document
     * @param expected (optional) the intended target namespace
     * @return the target namespace of the document
     * @throws SchemaException if a failure is reported
     */

    private String processSchemaDocument(SchemaDocument schemadoc, String schemaLocation, String expected) throws SchemaException {
        String targetNamespace = schemadoc.getTargetNamespace();
        // check that the namespace of the supplied document is as required
        if (expected != null && expected.length() > 0 && !expected.equals(targetNamespace)) {
            throw new SchemaException("Schema " + (schemaLocation == null ? "" : ("at location " + schemaLocation + " ")) +
                    "has target namespace \"" + targetNamespace +
                    "\" but requested namespace was \"" + expected + '\"');
        }
        PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
        // In deferred mode components accumulate for a later compile(); otherwise the document is
        // validated at once and the field is cleared so nothing is carried over to the next read.
        if (deferValidation) {
            // Add the global parameters declared in the schema document before its components are
            // retained, so that a merge carries them (in the immediate mode validate() adds them
            // before compiling)
            for (GlobalParam param : schemadoc.getXSDSchema().getGlobalParams()) {
                ps.addGlobalParam(param);
            }
            retainSchemaComponents(ps);
        } else {
            preparedSchema = ps;
            validate(schemadoc);
            preparedSchema = null;
        }
        return targetNamespace;
    }

    private void retainSchemaComponents(PreparedSchema ps) throws SchemaException {
        // The first retained schema is kept as is; later ones are merged into the accumulated
        // schema.
        if (preparedSchema == null) {
            preparedSchema = ps;
        } else {
            preparedSchema = PreparedSchema.merge(preparedSchema, ps);
        }
    }

    /**
     * Read multiple schemas from candidate locations, merging the result into a single
     * PreparedSchema held within this SchemaCompiler. If no sources are found for the locations,
     * the method returns without reporting an error.
     * @param pipe the Saxon PipelineConfiguration to be used during reading.
     * Relevant properties of the pipeline configuration include the ErrorListener
     * @param baseURI The base URI to be used for resolving a relative schema location
     * @param schemaLocations the locations that are to be tried for locating schema documents
     * @param required the required target namespace, or null if the schemas located are included
     * regardless of their own target namespace.
     * @throws SchemaException if errors are reported from any of the supplied schemas.
     */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations, String required)
            throws SchemaException {

        // First resolve all the schema locations
        String[] locations = new String[schemaLocations.size()];
        int loc = 0;
        for (String schemaLocation : schemaLocations) {
            locations[loc++] = schemaLocation;
        }
        // An empty result means none of the locations could be resolved, and that case is
        // deliberately not an error.
        Source[] sources = SchemaReader.getSources(baseURI, locations, pipe, required);
        if (sources.length == 0) {
            return;
        }

        // Now read each schema document in turn

        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;
        for (int i = 0; i < sources.length; i++) {
            try {
                Source source = sources[i];
                SchemaDocument schemadoc = SchemaReader.read(source, this, pipe, null);
                // Success is set once a document has been read, even if its namespace check fails
                // just after.
                success = true;
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();

                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    // The schema is merged before the namespace check, so a document with the
                    // wrong namespace is still part of the merged result.
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }

                String targetNamespace = schemadoc.getTargetNamespace();
                // check that the namespace of the supplied document is as required
                if (required != null && !required.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + locations[i] +
                            " has target namespace \"" + targetNamespace +
                            "\" but requested namespace was \"" + required + '\"');
                }
            } catch (SchemaException e) {
                // I/O failures only produce a warning so that the remaining candidate locations
                // can still be tried; a listener that throws turns the warning into a failure.
                if (e.getException() instanceof IOException) {
                    try {
                        pipe.getErrorListener().warning(e);
                    } catch (SchemaException e2) {
                        throw e2;
                    } catch (TransformerException e2) {
                        throw new SchemaException(e2);
                    }
                } else {
                    // Only the last non-I/O failure is kept; earlier ones are overwritten.
                    lastException = e;   // reported once all the sources have been tried
                }
            }

        }
        if (lastException != null) {
            throw lastException;
        }

        // Reached only when every source failed with an I/O error that was downgraded to a
        // warning.
        if (!success) {				// no schemas found
            throw new SchemaException("No valid schema was found");
        }

        if (deferValidation) {
            retainSchemaComponents(mergedSchema);
        } else {
            // preparedSchema is set during validation because validation code reads it back from
            // this compiler, then cleared.
            preparedSchema = mergedSchema;
            boolean valid = mergedSchema.validate(this);
            preparedSchema = null;
            if (!valid) {
                throw new SchemaException("The schema is invalid");
            }
        }

    }

    /**
     * Define a schema as an in-line object model (i.e. a tree or tiny-tree).
     * @param root the document node (or element node) of a complete schema document
     * @param namespace The expected target namespace, which may be null. If this is supplied, the
     * SchemaCompiler verifies that the target namespace of the supplied document is the same as this
     * namespace value.
     * @param errorListener an ErrorListener to use for schema errors. If null
     * is supplied, the ErrorListener defined within this SchemaCompiler is used.
     * @return the target namespace of the schema document
     * @throws SchemaException if any error is encountered in processing the schema. The
     * detailed complaints will have been sent to the ErrorListener.
     */

    public String readInlineSchema(NodeInfo root, String namespace, ErrorListener errorListener)
            throws SchemaException {
        ErrorListener listener = errorListener == null ? getErrorListener() : errorListener;
        // The chosen listener also replaces this compiler's listener and stays in force for later
        // calls.
        setErrorListener(listener);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(listener);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        return processSchemaDocument(schemadoc, null, namespace);
    }

    /**
     * Compile the schema. This causes validation of the prepared schema held by this SchemaCompiler.
     * @throws SchemaException if validation of the schema fails
     */

    public void compile() throws SchemaException {
        // Throws a NullPointerException if no prepared schema has been set or retained.
        boolean valid = preparedSchema.validate(this);
        if (!valid) {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Validate a schema document and compile the schema it contains.
     * @param doc the schema document
     * @return the PreparedSchema object representing the compiled schema
     * @throws SchemaException if the schema is invalid
     */

    public PreparedSchema validate(SchemaDocument doc) throws SchemaException {
        XSDSchema schemaRoot = doc.getXSDSchema();
        preparedSchema = schemaRoot.getSchema();
        int errors = schemaRoot.getErrorCount();
        // Errors recorded during reading abort compilation before any validation work; for example
        // 3 errors give "3 errors were found while processing the schema".
        if (errors > 0) {
            String msg = (errors==1? "One error was" : (errors + " errors were"));
            throw new SchemaException(msg + " found while processing the schema");
        }
        for (GlobalParam param : schemaRoot.getGlobalParams()) {
            preparedSchema.addGlobalParam(param);
        }
        // compile() validates whatever preparedSchema holds, which is why it is assigned above.
        compile();
        PreparedSchema ps = preparedSchema;
        preparedSchema = null;
        return ps;
    }

    /**
     * Report an error in the schema.
     * This method creates a Schema Exception object and passes it to the ErrorListener as a fatal error.
     * If the ErrorListener throws an exception, it is rethrown as a SchemaException.
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        ErrorListener errorListener = getErrorListener();
        SchemaException exception = new SchemaException(message, locator);
        // Normally unreachable, since getErrorListener never returns null.
        if (errorListener == null) {
            errorListener = config.getErrorListener();
        }
        // The count goes up before the listener is called, so an error counts even if the listener
        // throws.
        errorCount++;
        try {
            // Every schema error is reported as fatal; if the listener returns normally,
            // processing goes on and the caller decides what to do.
            errorListener.fatalError(exception);
        } catch (TransformerException err) {
            if (err instanceof SchemaException) {
                throw (SchemaException) err;
            } else {
                throw new SchemaException(err);
            }
        }
    }

    public void warning(String message, SourceLocator locator) {
        SchemaException exception = new SchemaException(message, locator);
        try {
            // Warnings never fail compilation; exceptions thrown by the listener are dropped.
            getErrorListener().warning(exception);
        } catch (TransformerException err) {
            // ignore the error
        }
    }

    /**
     * Add a pending typecheck for an identity constraint. Since the target item type of identity constraints
     * is not known until the target schema is fully resolved, a type check is deferred for later.
     */

    public void addPendingTypeCheck(IdentityConstraintReference constraint, SchemaType contextItemType) {
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap<IdentityConstraintReference, SchemaType>(20);
        }
        // A constraint added twice keeps only the most recent context type.
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * During schema preparation, type-check the identity constraints whose checking was deferred
     * until the schema was fully resolved.
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
        try {
            if (identityConstraintsAwaitingTypeChecking != null) {
                for (Map.Entry<IdentityConstraintReference, SchemaType> e : identityConstraintsAwaitingTypeChecking.entrySet()) {
                    IdentityConstraint constraint = e.getKey().getTarget();
                    SchemaType contextItemType = e.getValue();
                    constraint.typeCheck(this, contextItemType);
                }
                // The pending set is discarded only after every check succeeds; if one fails, all
                // entries stay pending.
                identityConstraintsAwaitingTypeChecking = null; // free this store once it is no longer needed
            }
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Perform a chameleon schema transformation. The input is a schema document (offered as a Source),
     * which is transformed so that it adopts the target namespace of the referring schema document.
     * The new target namespace is supplied as the parameter newTargetNamespace to the stylesheet.
     * @param input A schema document
     * @param referrer the schema element that referenced this document (supplies the
     * new target namespace as a parameter to the transformation)
     * @return the transformed document, as a SchemaDocument object
     * @throws SchemaException if validation or transformation fails
     */

    public SchemaDocument doChameleonTransformation(Source input, SchemaElement referrer)
            throws SchemaException {
        // The transformer is built on first use and reused for later chameleon includes.
        if (chameleonTransformer == null) {
            chameleonTransformer = new SchemaDocumentTransformer(config, "chameleon.xsl");
        }
        HashMap<StructuredQName, Sequence> params = new HashMap<StructuredQName, Sequence>();
        // The parameter name is in no namespace, so the stylesheet must declare a matching
        // parameter.
        params.put(new StructuredQName("", "", "newTargetNamespace"),
                new AnyURIValue(referrer.getXSDSchema().getTargetNamespace()));
        DocumentInfo doc = chameleonTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);
    }

    /**
     * Perform an override transformation. The input is a schema document (offered as a Source) that is
     * transformed according to the xs:override element that referenced it.
     * @param input A schema document, as a Source
     * @param referrer the xs:override element that pointed to this document
     * @return the result of the transformation, as a SchemaDocument
     * @throws SchemaException if validation or transformation fails
     */

    public SchemaDocument doOverrideTransformation(Source input, SchemaElement referrer)
            throws SchemaException {
        if (overrideTransformer == null) {
            overrideTransformer = new SchemaDocumentTransformer(config, "override.xsl");
        }
        HashMap<StructuredQName, Sequence> params = new HashMap<StructuredQName, Sequence>();
        // The referring xs:override element node itself is passed as the parameter value.
        params.put(new StructuredQName("", "", "overrideElement"), referrer);
        DocumentInfo doc = overrideTransformer.transform(this, pipelineConfiguration, referrer, input, params);
        return new SchemaDocument(doc);

    }


}
