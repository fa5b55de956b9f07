/*
 * Handles an xs:redefine element in three ordered stages. prepareAttributes reads the external
 * schema document and records its schema and system identifier. validate checks the children for
 * repeated redefinitions and then copies the external schema into a fresh schema. postValidate
 * copies that redefined schema into the containing schema.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:redefine element in an XML Schema document
 */

public class XSDRedefine extends SchemaElement {

    /**
     * Schema read from the schemaLocation document, or an empty schema after a failed read. A null
     * value makes validate skip both checking and copying.
     */
    private SingleNamespaceSchema externalSchema;
    private String externalSchemaDocumentURI;
    /**
     * Copy of externalSchema made in validate. It stays null until validate runs to its end, and
     * postValidate copies it only when it is set.
     */
    private SingleNamespaceSchema redefinedSchema;

    public XSDRedefine() {
    }

    /**
     * Prepare attributes
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        String schemaLocation = atts.getValue("", "schemaLocation");

        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            throw new SchemaException("Processing abandoned");
        }

        String documentBase = getBaseURI();

        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler sm = getXSDSchema().getSchemaCompiler();

        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);
        if (source != null) {
            // Unlike xs:override, only the system identifier is used as the key. Reaching a
            // document that is still being read is reported as a recursive include or redefine.
            if (sm.isBeingRead(source.getSystemId())) {
                error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
                return;
            }

            // check the redefined schema document has not already been loaded by another route
            if (sm.getExistingSchemaDocument(schemaLocation, getXSDSchema().getTargetNamespace()) != null) {
                error("Saxon can't handle redefinition of a schema document that has already been loaded by a different route");
                return;
            }

            try {
                SchemaCompiler subsm = getSchemaNodeFactory().getSchemaCompiler();

                // Here the document is read with SchemaReader.read and not built with
                // buildSchemaDocument, so no transformation is applied to it before its schema is
                // taken.
                SchemaDocument schemaDoc = SchemaReader.read(source, subsm, pipe, this);

                XSDSchema redefined = schemaDoc.getXSDSchema();

                externalSchema = redefined.getSchema();
                externalSchemaDocumentURI = redefined.getSystemId();

            } catch (SchemaException e) {
                // ignore the error if we fail to locate the schema document. This is a choice; the alternative
                // is always to treat it as an error.
                Throwable cause = e.getException();
                // A missing document only produces a warning and an empty external schema, so the
                // later stages still run on it; any other schema error is rethrown.
                if (cause instanceof IOException) {
                    warning("Failed to locate redefined schema document " + schemaLocation);
                    externalSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), "");
                } else {
                    throw e;
                }
            }
        }
    }

    public SingleNamespaceSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    public SingleNamespaceSchema getExternalSchema() {
        return externalSchema;
    }

    public String getExternalSchemaDocumentURI() {
        return externalSchemaDocumentURI;
    }

    /**
      * Check validity of the element content
      */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        if (externalSchema == null) {
            return;
        }
        // These raw sets hold local names; add returning false flags a repeat. Only attribute
        // groups, model groups and types can be redefined here, so elements, attributes and
        // notations fall to illegalElement.
        HashSet redefinedTypes = new HashSet();
        HashSet redefinedAttributeGroups = new HashSet();
        HashSet redefinedModelGroups = new HashSet();

        AxisIterator iter = iterateAxis(AxisInfo.CHILD); // child axis
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP: { // xs:attributeGroup
                    String attributeGroupName = child.getAttributeValue("", "name");
                    if (attributeGroupName != null && !redefinedAttributeGroups.add(attributeGroupName)) {
                        error("Attempting to redefine the same attribute group more than once");
                    }
                    break;
                }
                case StandardNames.XS_GROUP: // xs:group
                {
                    String modelGroupName = child.getAttributeValue("", "name");
                    if (modelGroupName != null && !redefinedModelGroups.add(modelGroupName)) {
                        error("Attempting to redefine the same named model group more than once");
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                // Simple and complex types share one set, so two type children with the same name
                // clash whatever their kinds.
                case StandardNames.XS_SIMPLE_TYPE: { // xs:simpleType
                    String typeName = child.getAttributeValue("", "name");
                    if (typeName != null && !redefinedTypes.add(typeName)) {
                        error("Attempting to redefine the same type more than once");
                    }
                    break;
                }
                default:
                    illegalElement(child);
            }
        }

        // Copy the external schema into a new schema that holds the redefined components
        redefinedSchema = new SingleNamespaceSchema(externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        externalSchema.copyTo(redefinedSchema, compiler);
    }


    /**
     * Add the redefined schema to the containing schema.
    * @param compiler Schema Compiler to use
    * @throws SchemaException when an error has occurred
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A null redefinedSchema means validate returned early or was not called, and then nothing
        // is added.
        if (redefinedSchema != null) {
            // Now add this schema, as redefined, to the containing schema
            redefinedSchema.copyTo(getSchema(), compiler);

        }
    }

}
