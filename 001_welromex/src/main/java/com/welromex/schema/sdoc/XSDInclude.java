package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* An xs:include element in a schema document
*/


public class XSDInclude extends AnnotationParent {

    private PreparedSchema includedSchema;

    /**
    * Create an XSDInclude object corresponding to an xs:include element
    */

    public XSDInclude() {
    }

    /**
    * Prepare attributes of this node
    */
    
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        // get the schemaLocation attribute
        
        String schemaLocation = atts.getValue("", "schemaLocation");
        // schemaLocation is required on xs:include; when it is missing the include is skipped and
        // includedSchema stays null.
        if (schemaLocation==null) {
            missingAttribute("schemaLocation");
            return;
        }

        // attempt to open the source for the schema document, from the specified location

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        Source source = null;
        try {
            source = SchemaReader.getSource(getBaseURI(), schemaLocation, manager.getPipelineConfiguration(), null);
        } catch (SchemaException e) {
            // Attaching this element as locator places the error at the xs:include. A placeholder
            // with no namespace then stands in for the document.
            e.setLocator(this);
            error(e);
            // recover by setting dummy schema document
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
            return;
        }

        // If there is a valid schema location, check if the schema has already been read.
        // Note, this check should take place after we've checked the accessibility of the schema document.

        if (source != null) {

            // The lookup uses the including document's target namespace, since included components
            // take on the includer's namespace.
            XSDSchema existing =
                    manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace());

            if (existing != null) {
                includedSchema = existing.getSchema();
                return;
            }

            // Checked after the existing-document lookup, so a document already read is reused;
            // only one still being read counts as self-inclusion, and it gets just a warning.
            if (manager.isBeingRead(source.getSystemId())) {
                warning("Module " + source.getSystemId() + " includes itself recursively");
                return;
            }

            try {
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // Passing this element as the referrer, unlike import, gives the included document
                // its context from the includer.
                SchemaDocument inc = SchemaReader.read(source, compiler, pipe, this);
                XSDSchema includedXSDSchema = inc.getXSDSchema();
                includedXSDSchema.setReferrer(this);
                includedSchema = includedXSDSchema.getSchema();
                // Marking the document as read after a success lets later includes of the same
                // system id take the reuse path above.
                manager.markAsRead(source.getSystemId(), includedXSDSchema);
            } catch (SchemaException e) {
                Throwable cause = e.getException();
                if (cause instanceof IOException) {
                    // an IO failure here should generate a warning, not an error
                    warning("Included schema document " +
                            schemaLocation +
                            " cannot be located: " +
                            cause.getClass().getName() +
                            " (" +
                            cause.getMessage() +
                            ")");
                    includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
                } else {
                    error("Failed to process included schema document " + schemaLocation);
                    // A failure other than I/O is both reported and rethrown, so compilation
                    // stops; an I/O failure only warns and leaves a placeholder.
                    throw e;
                }
                return;
            }
        }
    }

    /**
     * Get the included schema
     * @return the PreparedSchema contained in this schema document
     */

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }
}
