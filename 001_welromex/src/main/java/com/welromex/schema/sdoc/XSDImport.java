package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:import element in a schema document
 */


public class XSDImport extends AnnotationParent {

    private PreparedSchema importedSchema;

    /**
     * Create an XSDImport object corresponding to an xs:import element
     */

    public XSDImport() {
    }

    /**
     * Prepare attributes of this node
     */

    public void prepareAttributes() throws SchemaException {
        // Returns at once when neither namespace nor schemaLocation is given, so a bare xs:import
        // leaves importedSchema null and registers nothing.
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        // get the schemaLocation attribute
        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");
        if (schemaLocation == null && namespace == null) {
            return;
        }

        // attempt to open the source for the schema document, from the specified location
        XSDSchema thisSchemaDocument = getXSDSchema();
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler manager = thisSchemaDocument.getSchemaCompiler();
        // An absent namespace attribute is treated from here on as the no-namespace, zero-length
        // string, both for the target-namespace check and for the status lookup.
        if (namespace == null) {
            namespace = "";
        }
        String documentBase = getBaseURI();
        Source source = null;
        // The location is resolved before any other check, so an unreachable or malformed
        // schemaLocation is reported as an error and nothing else is attempted.
        if (schemaLocation != null) {
            try {
                source = SchemaReader.getSource(documentBase, schemaLocation, manager.getPipelineConfiguration(), namespace);
            } catch (SchemaException e) {
                error("xs:import failed: " + e.getMessage());
                return;
            }
        }

        // check the namespace of the imported schema is not the same as the target namespace
        // of the containing schema document

        if (namespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The namespace attribute in the xs:import element cannot be the same as the " +
                    "targetNamespace of the containing schema");
            return;
        }

        // If there is a valid schema location, check if the schema has already been read.
        // Note, this check should take place after we've checked the accessibility of the schema document.

        if (source != null) {
            // A document that is still being read is part of an import cycle; returning here stops
            // the recursion, and importedSchema stays null.
            if (manager.isBeingRead(source.getSystemId())) {
                return;
            }
            // Reuses a document already loaded for this system id and namespace instead of parsing
            // it again.
            XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(), namespace);
            if (existing != null) {
                importedSchema = existing.getSchema();
                return;
            }
        }

        // check whether this schema document has already been loaded

        int status = config.getNamespaceStatus(namespace);

        // statuses 2 and 4: nothing more to do for this namespace
        if (status == 2) {
            return;
        }
        if (status == 4) {
            return;
        }

        // status 3: schema components for this namespace are already available
        if (status == 3) {
            // Reads the document again only when MULTIPLE_SCHEMA_IMPORTS is on; otherwise the
            // existing components win, with a warning only if a location was given.
            if ((Boolean)config.getConfigurationProperty(FeatureKeys.MULTIPLE_SCHEMA_IMPORTS)) {
                // carry on and read it again
            } else {
                boolean warn = schemaLocation != null;
                if (warn) {
                    String message = "The schema document at " + schemaLocation +
                        " is not being read because schema components for this namespace are already available";
                    // The hint about the option is left out for the XML namespace, because that
                    // namespace is handled by the built-in module just below whatever the option
                    // says.
                    if (!namespace.equals(NamespaceConstant.XML)) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        }

        // For the XML namespace with no location or one of the two standard locations, the
        // built-in module is used and no document is fetched; any other location is read normally.
        if (namespace.equals(NamespaceConstant.XML) &&
                (schemaLocation == null ||
                schemaLocation.equals("http://www.w3.org/2001/xml.xsd") ||
                schemaLocation.equals("http://www.w3.org/2001/03/xml.xsd") )) {
            // When status is 3 the components already exist, so the built-in module is neither
            // built nor added a second time.
            if (status != 3) {
                // only the first version of the module is used
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
            }
            return;
        }

        // check if there is a locally-defined schema for this namespace

        if (schemaLocation == null) {
            // Without a location, the xsi and fn namespaces are served by built-in modules rather
            // than by a resolver.
            if (namespace.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                importedSchema = XSINamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            }

            if (namespace.equals(NamespaceConstant.FN)) {
                importedSchema = FnNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            }

            // attempt to obtain a Saxon SchemaURIResolver

            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaURIResolver resolver = pipe.getSchemaURIResolver();
            if (resolver != null) {
                try {
                    // The empty array passes no location hints, so the resolver must find a
                    // document from the namespace and base URI alone.
                    Source[] sources = resolver.resolve(namespace, getBaseURI(), new String[0]);
                    if (sources == null || sources.length == 0) {
                        warning("Cannot locate a schema document for namespace " + namespace);
                        // Nothing resolved is only a warning: an empty placeholder schema for the
                        // namespace lets compilation carry on.
                        importedSchema = new SingleNamespaceSchema(
                                (EnterpriseConfiguration) getConfiguration(), namespace);
                        return;
                    } else if (sources.length > 1) {
                        // More than one document is reported as an error, and source is left as it
                        // was, which is null on this path.
                        error("SchemaURIResolver returned more than one schema document");
                    } else {
                        source = sources[0];
                    }
                } catch (XPathException err) {
                    throw new SchemaException(err);
                }
            }
            if (source == null) {
                return;
            }
        }

        // fetch the imported schema if it has not already been read

        boolean valid;
        int errors;
        SchemaDocument importee;
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            importee = SchemaReader.read(source, compiler, pipe, null);
            XSDSchema s = importee.getXSDSchema();
            errors = importee.getXSDSchema().getErrorCount();
            valid = (errors == 0);
            importedSchema = s.getSchema();
        } catch (SchemaException e) {
            // A failure whose cause is an IOException, meaning the document could not be read, is
            // downgraded to a warning; any other failure is an error. Either way an empty
            // placeholder schema stands in.
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                // an IO failure here should generate a warning, not an error
                warning("Imported schema document " +
                        schemaLocation +
                        " cannot be located: " +
                        cause.getClass().getName() +
                        " (" +
                        cause.getMessage() +
                        ")");
            } else {
                error("Failed to process imported schema document: " + e.getMessage());
            }
            importedSchema = new SingleNamespaceSchema(
                    (EnterpriseConfiguration) getConfiguration(), namespace);
            return;
        }

        // Forget about this schema document at this level
        config.removeSchema(namespace);

        // Throwing here, instead of calling error, stops schema processing once the imported
        // document has errors.
        if (!valid) {
            // throw an exception so that schema processing stops
            throw new SchemaException("Imported schema is invalid");
        }

        // Checked against the document actually read, because a resolver or location may supply a
        // document whose target namespace differs from the namespace attribute.
        String importedNamespace = importee.getTargetNamespace();

        // check the namespace of the imported schema is not the same as the target namespace
        // of the containing schema document
        if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as the " +
                    "targetNamespace of the importing schema");
            return;
        }

        // check that the targetNamespace of the imported schema matches the namespace attribute
        if (!namespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of " +
                    "the imported schema");
            return;
        }
        // Registered only after every check has passed; each failed check returns before this
        // line.
        config.addSchema(importedSchema);


    }

    /**
     * Get the imported schema.
     * @return the PreparedSchema contained in the imported schema document
     */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Get the Target Namespace declared in this import statement, or zero-length string if absent
     */

    public String getTargetNamespace() {
        String uri = getAttributeList().getValue("", "namespace");
        if (uri == null) {
            return "";
        }
        return uri;
    }
}
