/*
 * Handles an xs:override element in an XSD 1.1 schema document in three stages that share state
 * through fields, so they must run in order. prepareAttributes loads the target schema document,
 * applies a chameleon transformation if needed, and then applies the override transformation to
 * get replacementSchema. validate rejects repeated overrides of the same name. postValidate gives
 * each overriding component a redefinition level one above the component it replaces, copies the
 * replacement into the containing schema, and warns about overriding children that match nothing
 * there.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An xs:override element in an XML Schema document
 */

public class XSDOverride extends SchemaElement {

    /**
     * Schema built from the overridden document before the override is applied; it is the baseline
     * for redefinition levels. A null value makes validate and postValidate return at once; after
     * a load failure it holds an empty schema instead.
     */
    private SingleNamespaceSchema originalSchema;
    /**
     * Result of the override transformation, set only at the end of a successful
     * prepareAttributes. It stays null when this override key was already being read or when
     * loading failed, and postValidate then copies nothing.
     */
    private SingleNamespaceSchema replacementSchema;
    /**
     * Unvalidated document that the override transformation works on; replaced by the
     * chameleon-transformed document when that step runs.
     */
    private SchemaDocument originalSchemaDocument;

    public XSDOverride() {
    }

    /**
     * Does more than check attributes: it resolves and reads the overridden document, so the
     * original and replacement schemas exist before validate runs.
     */
    public void prepareAttributes() throws SchemaException {
        // A language version of 10 means XSD 1.0, where xs:override is not allowed.
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
            error("The xs:override element requires XSD 1.1 to be enabled");
        }
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        String schemaLocation = atts.getValue("", "schemaLocation");

        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            error("Processing abandoned");
        }

        String documentBase = getBaseURI();

        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        // A null source skips all loading, so both schemas stay null and the later stages do
        // nothing.
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);

        if (source != null) {
            // Key identifying this override: target document, referring document and position
            FastStringBuffer fsb = new FastStringBuffer(64);
            fsb.append(source.getSystemId());
            fsb.append("?referrer=");
            fsb.append(documentBase);
            // current position
            fsb.append(";index=");
            // Adding the element's sibling position to the key keeps two overrides of the same
            // document from the same referrer apart. For example, target S, referrer R and
            // position 2 give the key "S?referrer=R;index=2".
            fsb.append(Navigator.getNumberSimple(this, null) + "");
            String key = fsb.toString();

            // If the same key is already marked as being read, the override is not processed
            // again. This stops a cycle of overrides from recursing without end.
            if (manager.isBeingRead(key)) {
                // this override has already been processed
                replacementSchema = null;
                return;
            }
            // The key is marked before the document is read, so any nested override that reaches
            // this same key returns early at the check above.
            manager.setBeingRead(key);

            // check the overridden schema document has not already been loaded by another route
            if (manager.getExistingSchemaDocument(schemaLocation, getXSDSchema().getTargetNamespace()) != null) {
                error("Saxon can't handle overriding of a schema document that has already been loaded by a different route");
                return;
            }

            try {
                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // The document is only built here, not linked or checked. The override
                // transformation must act on the raw document before its components are compiled.
                SchemaDocument schemaDoc = SchemaReader.buildSchemaDocument(source, compiler, pipe, this);

                // Build the schema document without linking or checking it; the override
                // transformation is then applied to this document.

                this.originalSchemaDocument = schemaDoc;
                originalSchema = schemaDoc.getXSDSchema().getSchema();
                String originalTargetNS = schemaDoc.getXSDSchema().getTargetNamespace();

                // A mismatch is allowed only when the overridden document has no target namespace.
                // It is then adopted into the overriding namespace, as an include would do.
                if (!getSchema().getTargetNamespace().equals(originalTargetNS)) {
                    if (originalTargetNS.length() == 0) {
                        // do a chameleon transformation before continuing
                        this.originalSchemaDocument = schemaDoc = compiler.doChameleonTransformation(schemaDoc.getDocument(), this);
                        originalSchema = schemaDoc.getXSDSchema().getSchema();

                        // also test the original schema to make sure it was good.
                        try {
                            // Processing the chameleon document on its own only produces a warning
                            // if it is invalid. The override still goes ahead on the transformed
                            // document.
                            XSDSchema overridden = schemaDoc.getXSDSchema();
                            overridden.processAllAttributes();
                            overridden.validateSubtree(compiler);
                        } catch (SchemaException err) {
                            compiler.warning("The target of the xs:override is not a valid schema", this);
                        }
                    } else {
                        error("The targetNamespace of the overridden schema document differs from that of the overriding schema document");
                        // The schema is cleared after the namespace error so that validate and
                        // postValidate skip this element.
                        originalSchema = null; // don't process any further
                    }
                }

                // The override transformation returns a new document in which the children of this
                // element replace the matching components of the target.
                SchemaDocument convertedSchemaDocument = compiler.doOverrideTransformation(schemaDoc.getDocument(), this);

                XSDSchema top = convertedSchemaDocument.getXSDSchema();
                // Attributes must be processed before validateSubtree, because validation reads
                // the values that processAllAttributes sets up.
                top.processAllAttributes();
                top.validateSubtree(compiler);
                // replacementSchema is assigned only after validation succeeds. A SchemaException
                // thrown above leaves it null.
                replacementSchema = top.getSchema();

            } catch (SchemaException e) {
                // ignore the error if we fail to locate the schema document. This is a choice; the alternative
                // is always to treat it as an error.
                Throwable cause = e.getException();
                // Only failure to find or read the document is turned into a warning; other schema
                // errors propagate. The empty schema stands in for the original so that validate
                // still checks the children.
                if (cause instanceof IOException) {
                    warning("Failed to locate overridden schema document " + schemaLocation);
                    originalSchema = new SingleNamespaceSchema((EnterpriseConfiguration)getConfiguration(), "");
                } else {
                    throw e;
                }
            }
        }
    }

    public SingleNamespaceSchema getReplacementSchema() {
        return replacementSchema;
    }

    public SingleNamespaceSchema getOriginalSchema() {
        return originalSchema;
    }

    public SchemaDocument getOriginalSchemaDocument() {
        return originalSchemaDocument;
    }

    /**
      * Check validity of the element content
      */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The version is checked again here, using the compiler passed in rather than the one
        // reached through the schema.
        if (compiler.getLanguageVersion() == 10) {
            error("xs:override requires XML Schema 1.1 to be enabled");
            return;
        }

        // A null originalSchema means prepareAttributes skipped loading or hit the namespace
        // error, so the children are not checked.
        if (originalSchema == null) {
            return;
        }
        // There is one set per symbol space, keyed by the local name attribute. Set.add returns
        // false on a repeat, and that marks a duplicate override.
        HashSet<String> redefinedTypes = new HashSet<String>();
        HashSet<String> redefinedAttributeGroups = new HashSet<String>();
        HashSet<String> redefinedModelGroups = new HashSet<String>();
        HashSet<String> redefinedElements = new HashSet<String>();
        HashSet<String> redefinedAttributes = new HashSet<String>();
        HashSet<String> redefinedNotations = new HashSet<String>();

        AxisIterator iter = iterateAxis(AxisInfo.CHILD); // child axis
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            // Only annotation and the six kinds of top-level component are allowed as children;
            // anything else goes to illegalElement. A child with no name attribute skips the
            // duplicate check.
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    break;
                case StandardNames.XS_ATTRIBUTE: { // xs:attribute
                    String attributeName = child.getAttributeValue("", "name");
                    if (attributeName != null && !redefinedAttributes.add(attributeName)) {
                        error("Attempting to override the same attribute declaration more than once");
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP: { // xs:attributeGroup
                    String attributeGroupName = child.getAttributeValue("", "name");
                    if (attributeGroupName != null && !redefinedAttributeGroups.add(attributeGroupName)) {
                        error("Attempting to override the same attribute group more than once");
                    }
                    break;
                }
                case StandardNames.XS_GROUP: // xs:group
                {
                    String modelGroupName = child.getAttributeValue("", "name");
                    if (modelGroupName != null && !redefinedModelGroups.add(modelGroupName)) {
                        error("Attempting to override the same named model group more than once");
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                // Simple and complex types share one set because they share a symbol space. A
                // complexType and a simpleType both named T are therefore reported as overriding
                // the same type twice.
                case StandardNames.XS_SIMPLE_TYPE: { // xs:simpleType
                    String typeName = child.getAttributeValue("", "name");
                    if (typeName != null && !redefinedTypes.add(typeName)) {
                        error("Attempting to override the same type more than once");
                    }
                    break;
                }
                case StandardNames.XS_notation: { // xs:notation
                    String notationName = child.getAttributeValue("", "name");
                    if (notationName != null && !redefinedNotations.add(notationName)) {
                        error("Attempting to override the same notation declaration more than once");
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: { // xs:element
                    String elementName = child.getAttributeValue("", "name");
                    if (elementName != null && !redefinedElements.add(elementName)) {
                        error("Attempting to override the same element declaration more than once");
                    }
                    break;
                }
                default:
                    illegalElement(child);
            }
        }
    }

    /**
      * Set the redefinition levels of the overriding components, add the replacement schema to the
      * containing schema, and warn about overriding components that override nothing.
     * @param compiler Schema Compiler to use
     * @throws SchemaException when an error has occurred
      */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Both schemas are needed. A missing original gives no baseline for levels, and a missing
        // replacement gives nothing to copy.
        if (originalSchema == null) {
            return;
        }

        if (replacementSchema == null) {
            return;
        }

        AxisIterator iter;
        NodeInfo child;
        // First pass: each overriding component found by fingerprint in the original schema gets
        // that component's level plus one. For example, an original at level 0 gives 1, and an
        // original already overridden once (level 1) gives 2. Children with no compiled component
        // are skipped.
        iter = iterateAxis(AxisInfo.CHILD); // child axis
        while ((child = iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_ATTRIBUTE_GROUP: { // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    AttributeGroupDecl existing =
                            originalSchema.getAttributeGroup(ag.getFingerprint());
                    if (existing != null) {
                        ag.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_GROUP: { // xs:group
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    if (group == null) {
                        break;
                    }
                    ModelGroupDefinition existing =
                            originalSchema.getGroup(group.getFingerprint());
                    if (existing != null) {
                        group.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE: { // xs:attribute
                    AttributeDecl attribute = ((XSDAttribute) child).getAttributeDeclaration();
                    if (attribute == null) {
                        break;
                    }
                    AttributeDecl existing =
                            originalSchema.getAttributeDecl(attribute.getFingerprint());
                    if (existing != null) {
                        attribute.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: { // xs:complexType
                    UserComplexType typeDef = ((XSDComplexType) child).getComplexType();
                    if (typeDef == null) {
                        break;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    SchemaType existing = originalSchema.getType(fingerprint);
                    if (existing != null) {
                        typeDef.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: { // xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // A failure to build the simple type is reported, and the return stops the
                        // rest of the pass and also skips the copy into the containing schema.
                        return;
                    }
                    if (typeDef == null) {
                        break;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    SimpleType existing = originalSchema.getSimpleType(fingerprint);
                    if (existing != null) {
                        typeDef.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: { // xs:element
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    if (element == null) {
                        break;
                    }
                    ElementDecl existing = originalSchema.getElementDecl(element.getFingerprint());
                    if (existing != null) {
                        element.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
                case StandardNames.XS_notation: { // xs:notation
                    Notation n = ((XSDNotation)child).getNotation();
                    if (n == null) {
                        break;
                    }
                    Notation existing = originalSchema.getNotation(n.getFingerprint());
                    if (existing != null) {
                        n.setRedefinitionLevel(existing.getRedefinitionLevel() + 1);
                    }
                    break;
                }
            }
        }

       // The copy has to follow the level assignment so that the containing schema receives
       // components whose levels are already set.
       if (replacementSchema != null) {
            // Now add the replacement schema to the containing schema
            replacementSchema.copyTo(getSchema(), compiler);
        }

        // Check that the overridden components exist

        iter = iterateAxis(AxisInfo.CHILD); // child axis
        SingleNamespaceSchema bigSchema = getSchema();
        while ((child = iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_ATTRIBUTE_GROUP: { // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    AttributeGroupDecl existing =
                            bigSchema.getAttributeGroup(ag.getFingerprint());
                    if (existing == null) {
                        warning("The attribute group " + ag.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_GROUP: { // xs:group
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    if (group == null) {
                        break;
                    }
                    ModelGroupDefinition existing =
                            bigSchema.getGroup(group.getFingerprint());
                    if (existing == null) {
                        warning("The model group definition " + group.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE: { // xs:attribute
                    AttributeDecl attribute = ((XSDAttribute) child).getAttributeDeclaration();
                    if (attribute == null) {
                        break;
                    }
                    AttributeDecl existing =
                            bigSchema.getAttributeDecl(attribute.getFingerprint());
                    if (existing == null) {
                        warning("The attribute declaration " + attribute.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_COMPLEX_TYPE: { // xs:complexType
                    UserComplexType typeDef = ((XSDComplexType) child).getComplexType();
                    if (typeDef == null) {
                        break;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    SchemaType existing = bigSchema.getType(fingerprint);
                    if (existing == null) {
                        warning("The complex type " + typeDef.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: { // xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Here the return only ends the warning pass, because the copy has already
                        // been made.
                        return;
                    }
                    if (typeDef == null) {
                        break;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    SimpleType existing = bigSchema.getSimpleType(fingerprint);
                    if (existing == null) {
                        warning("The simple type " + typeDef.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: { // xs:element
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    if (element == null) {
                        break;
                    }
                    ElementDecl existing = bigSchema.getElementDecl(element.getFingerprint());
                    if (existing == null) {
                        warning("The element declaration " + element.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
                case StandardNames.XS_notation: { // xs:notation
                    Notation n = ((XSDNotation)child).getNotation();
                    if (n == null) {
                        break;
                    }
                    Notation existing = bigSchema.getNotation(n.getFingerprint());
                    if (existing == null) {
                        warning("The notation declaration " + n.getName() +
                                " is ignored, because it does not override anything in the target schema");
                    }
                    break;
                }
            }
        }
    }

}
