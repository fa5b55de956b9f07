package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.Wildcard;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * The xs:schema element at the top of a schema document. It holds the document-wide settings
 * (target namespace, form, block and final defaults, default attributes, default open content,
 * XPath default namespace), the global parameters declared by saxon:param, the count of errors
 * found in the document, and the PreparedSchema into which the document's global components are
 * registered; included, imported, redefined and overridden documents are merged into it.
 */

public class XSDSchema extends SchemaElement {

    private SingleNamespaceSchema schema;
    private SchemaCompiler schemaCompiler;
    private SchemaElement referrer;
    private String targetNamespace = null;
    private boolean chameleon = false;
    private String elementFormDefault = null;
    private String attributeFormDefault = null;
    /**
     * blockDefault and finalDefault are bit sets of SchemaType derivation flags; 0 means no flag
     * is set.
     */
    private int blockDefault = 0;
    private int finalDefault = 0;
    /**
     * ##local applies when the xpathDefaultNamespace attribute is absent.
     */
    private String xpathDefaultNamespace = "##local";
    private AttributeGroupReference defaultAttributeGroupReference = null;
    private Wildcard defaultOpenContentWildcard = null;
    /**
     * interleave and false apply until setDefaultOpenContent is called from an
     * xs:defaultOpenContent child.
     */
    private String defaultOpenContentMode = "interleave";
    private boolean defaultOpenContentAppliesToEmpty = false;
    /**
     * LinkedHashMap keeps the parameters in declaration order, which is the order getGlobalParams
     * returns.
     */
    private Map<StructuredQName, GlobalParam> globalParams = new LinkedHashMap<StructuredQName, GlobalParam>();
    /**
     * This stays an immutable empty set unless saxon:extensions is present, in which case
     * prepareAttributes replaces it with a new set.
     */
    private Set<String> allowedExtensions = Collections.emptySet();
    private int errorCount = 0;

    /**
     * Set the schema into which the components of this document are registered
     * @param schema the schema
     */

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    /**
     * Get the schema holding the components of this document
     * @return the schema
     */

    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public void setSchemaCompiler(SchemaCompiler compiler) {
        this.schemaCompiler = compiler;
    }

    public SchemaCompiler getSchemaCompiler() {
        return schemaCompiler;
    }

    /**
     * Set the element (xs:include, xs:redefine, xs:override...) that caused this document to be read
     * @param referrer the referring element, or null for a document read directly
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    /**
     * Get the target namespace of this schema document; for a document with no targetNamespace
     * that is included or redefined by a document that has one (a chameleon include), the target
     * namespace of the including document.
     * @return the target namespace, or "" for none
     */

    public String getTargetNamespace() {
        // null means not yet computed; the result, including the chameleon flag, is fixed on the
        // first call. The referrer must therefore be set before anything asks for the namespace.
        if (targetNamespace == null) {
            // not yet computed: this document has been built but its attributes not yet processed
            String tns = getAttributeValue("", "targetNamespace");
            if (tns != null) {
                // A whitespace-only value becomes "", which is no namespace; prepareAttributes
                // reports it as an error.
                targetNamespace = Whitespace.trim(tns);
            } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                XSDSchema including = referrer.getXSDSchema();
                // The including document's own namespace may itself be chameleon, so a chain of
                // includes takes the namespace of the nearest ancestor that has one. An including
                // document with no namespace leaves this one at "" and not chameleon.
                if (including != null && including.getTargetNamespace().length() != 0) {
                    targetNamespace = including.getTargetNamespace();
                    chameleon = true;
                }
            }
            if (targetNamespace == null) {
                targetNamespace = "";
            }
        }
        return targetNamespace;
    }

    /**
     * Ask whether this document takes its target namespace from the document including it
     * @return true for a chameleon document
     */

    public boolean isChameleon() {
        // chameleon is set only as a side effect of computing the target namespace, so this call
        // makes sure that has happened.
        getTargetNamespace();
        return chameleon;
    }

    /**
     * @return the elementFormDefault value ("qualified" or "unqualified"), or null if absent
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * @return the attributeFormDefault value ("qualified" or "unqualified"), or null if absent
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public int getBlockDefault() {
        return blockDefault;
    }

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * @return the xpathDefaultNamespace value: a URI, or ##defaultNamespace, ##targetNamespace
     * or ##local (the default)
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Get the extensions to the XSD language enabled in this document by the saxon:extensions
     * attribute (a list of names, for example id-xpath-syntax)
     * @return the names of the extensions enabled
     */

    public Set<String> getAllowedExtensions() {
        return allowedExtensions;
    }

    /**
     * @return a reference to the attribute group named in the defaultAttributes attribute, or null
     */

    public AttributeGroupReference getDefaultAttributeGroupReference() {
        return defaultAttributeGroupReference;
    }

    /**
     * Set the default open content, from the xs:defaultOpenContent child
     * @param wildcard the wildcard
     * @param mode "interleave" or "suffix"
     * @param appliesToEmpty true if the default applies also to types with empty content
     */

    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        defaultOpenContentWildcard = wildcard;
        defaultOpenContentMode = mode;
        defaultOpenContentAppliesToEmpty = appliesToEmpty;
    }

    public Wildcard getDefaultOpenContentWildcard() {
        return defaultOpenContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return defaultOpenContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return defaultOpenContentAppliesToEmpty;
    }

    /**
     * Declare a global parameter (saxon:param) of the schema document
     * @param param the parameter
     * @throws SchemaException if the error listener rejects the error raised for a duplicate
     */

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // The first declaration of a name is kept. A later one is reported and not stored.
        if (globalParams.containsKey(param.getVariableQName())) {
            error("Duplicate declaration of the parameter $" + param.getVariableQName().getDisplayName());
        } else {
            globalParams.put(param.getVariableQName(), param);
        }
    }

    /**
     * @return the global parameters declared in this document, in order of declaration
     */

    public Collection<GlobalParam> getGlobalParams() {
        // This is the map's live values view, in declaration order.
        return globalParams.values();
    }

    /**
     * Count an error found in this schema document
     */

    public void incrementErrorCount() {
        errorCount++;
    }

    /**
     * @return the number of errors found in this schema document
     */

    public int getErrorCount() {
        return errorCount;
    }

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"attributeFormDefault", "blockDefault", "defaultAttributes", "elementFormDefault",
                "finalDefault", "id", "targetNamespace", "version", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        processId();

        String tns = atts.getValue("", "targetNamespace");
        // The error is reported but processing goes on; the trimmed value "" then makes the
        // document have no namespace.
        if (tns != null && Whitespace.trim(tns).length() == 0) {
            error("The targetNamespace attribute must not be a zero-length string");
        }
        // setSchema must have been called before this, and the target namespace is fixed at this
        // point.
        schema.setTargetNamespace(getTargetNamespace());

        String attValue = atts.getValue("", "elementFormDefault");
        if (attValue != null) {
            elementFormDefault = checkForm("elementFormDefault", attValue);
        }
        attValue = atts.getValue("", "attributeFormDefault");
        if (attValue != null) {
            attributeFormDefault = checkForm("attributeFormDefault", attValue);
        }
        attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            // blockDefault allows restriction, extension and substitution. finalDefault allows
            // restriction, extension, list and union.
            blockDefault = parseFinalOrBlock("blockDefault", attValue,
                    SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVE_BY_SUBSTITUTION);
        }
        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            finalDefault = parseFinalOrBlock("finalDefault", attValue,
                    SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVATION_EXTENSION |
                    SchemaType.DERIVATION_LIST | SchemaType.DERIVATION_UNION);
        }
        attValue = atts.getValue("", "xpathDefaultNamespace");
        if (attValue != null) {
            // setSchemaCompiler must have been called before prepareAttributes. Under XSD 1.0 the
            // error is reported, but the value is still stored.
            if (schemaCompiler.getLanguageVersion() == 10) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            xpathDefaultNamespace = Whitespace.trim(attValue);
        }
        attValue = atts.getValue("", "defaultAttributes");
        if (attValue != null) {
            if (schemaCompiler.getLanguageVersion() == 10) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
            try {
                // A QName that cannot be resolved is reported as an error instead of being thrown,
                // and the reference then stays null.
                int fp = getFingerprint(attValue, 0);
                defaultAttributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(), fp);
                defaultAttributeGroupReference.setLocator(this);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        attValue = atts.getValue(NamespaceConstant.SAXON, "extensions");
        if (attValue != null) {
            allowedExtensions = new HashSet<String>();
            // Names are split on whitespace; a repeated name is kept once in the set.
            StringTokenizer st = new StringTokenizer(attValue, " \t\r\n");
            while (st.hasMoreTokens()) {
                allowedExtensions.add(st.nextToken());
            }
        }
    }

    /**
     * This returns the trimmed value, or null when it is invalid, so an invalid form leaves the
     * default unset just as if it were absent.
     */
    private String checkForm(String name, String value) throws SchemaException {
        String v = Whitespace.trim(value);
        if (!v.equals("qualified") && !v.equals("unqualified")) {
            invalidAttributeValue(name, value, "Must be 'qualified' or 'unqualified'");
            return null;
        }
        return v;
    }

    /**
     * Process the attributes of this element and of its descendants. Each global component is
     * registered in the schema as soon as its element has been processed, so that a later
     * definition of the same name is detected as a duplicate.
     */

    public void processAllAttributes() throws SchemaException {
        // The schema element's own attributes are prepared before any child's, so the target
        // namespace and defaults are already set when the children are processed.
        prepareAttributes();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // Children that are not SchemaElements are neither processed nor registered.
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).processAllAttributes();
                // Registration follows each child straight away, so a later child with the same
                // name finds the earlier one and is reported as a duplicate.
                registerGlobalComponent((SchemaElement) child);
            }
        }
    }

    /**
     * Register the global component declared by a child of xs:schema
     */

    private void registerGlobalComponent(SchemaElement child) throws SchemaException {
        // name is null for a child with no name attribute.
        String name = child.getAttributeValue("", "name");
        switch (child.getFingerprint()) {
            case StandardNames.XS_ELEMENT: { // xs:element
                ElementDecl decl = ((XSDElement) child).getElementDeclaration();
                // A child that produced no declaration is skipped. For a duplicate, the first
                // registered component stays in the schema.
                if (decl != null) {
                    if (schema.getElementDecl(decl.getFingerprint()) != null) {
                        child.duplicate("element", name);
                    } else {
                        schema.addElementDecl(decl);
                    }
                }
                break;
            }
            case StandardNames.XS_ATTRIBUTE: { // xs:attribute
                AttributeDecl decl = ((XSDAttribute) child).getAttributeDeclaration();
                if (decl != null) {
                    if (schema.getAttributeDecl(decl.getFingerprint()) != null) {
                        child.duplicate("attribute", name);
                    } else {
                        schema.addAttributeDecl(decl);
                    }
                }
                break;
            }
            case StandardNames.XS_ATTRIBUTE_GROUP: { // xs:attributeGroup
                AttributeGroupDecl decl = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                if (decl != null) {
                    if (schema.getAttributeGroup(decl.getFingerprint()) != null) {
                        child.duplicate("attribute group", name);
                    } else {
                        schema.addAttributeGroup(decl);
                    }
                }
                break;
            }
            case StandardNames.XS_GROUP: { // xs:group
                ModelGroupDefinition decl = ((XSDGroup) child).getGroupDeclaration();
                if (decl != null) {
                    if (schema.getGroup(decl.getFingerprint()) != null) {
                        child.duplicate("model group", name);
                    } else {
                        schema.addGroup(decl);
                    }
                }
                break;
            }
            case StandardNames.XS_COMPLEX_TYPE: { // xs:complexType (duplicates are reported by XSDComplexType itself)
                SchemaType type = ((XSDComplexType) child).getComplexType();
                // Types without a name are not registered globally.
                if (type != null && name != null) {
                    schema.addType(type);
                }
                break;
            }
            case StandardNames.XS_SIMPLE_TYPE: { // xs:simpleType (duplicates are reported by XSDSimpleType itself)
                SchemaType type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                if (type != null && name != null) {
                    schema.addType(type);
                }
                break;
            }
            case StandardNames.XS_notation: { // xs:notation
                Notation notation = ((XSDNotation) child).getNotation();
                if (notation != null) {
                    if (schema.getNotation(notation.getFingerprint()) != null) {
                        child.duplicate("notation", name);
                    } else {
                        schema.addNotation(notation);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Check the children of xs:schema: first (include | import | redefine | override | annotation)*,
     * then an optional defaultOpenContent followed by annotations, then the global declarations and
     * definitions mixed with annotations.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // phase 0 means only include, import, redefine, override or annotation children have been
        // seen. phase 1 means defaultOpenContent has been seen, and phase 2 means a global
        // declaration has been seen. For example, import, defaultOpenContent, import reports the
        // second import, because phase is 1 by then.
        int phase = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    break;
                case StandardNames.XS_INCLUDE: // xs:include
                case StandardNames.XS_IMPORT: // xs:import
                case StandardNames.XS_REDEFINE: // xs:redefine
                case StandardNames.XS_OVERRIDE: // xs:override
                    if (phase > 0) {
                        ((SchemaElement) child).error(child.getDisplayName() +
                                " must come before all global declarations and definitions");
                    }
                    break;
                case StandardNames.XS_DEFAULT_OPEN_CONTENT: // xs:defaultOpenContent
                    if (phase > 0) {
                        ((SchemaElement) child).error("There must be at most one " + child.getDisplayName() +
                                ", and it must come before all global declarations and definitions");
                    }
                    phase = 1;
                    break;
                case StandardNames.XS_ELEMENT: // xs:element
                case StandardNames.XS_ATTRIBUTE: // xs:attribute
                case StandardNames.XS_ATTRIBUTE_GROUP: // xs:attributeGroup
                case StandardNames.XS_GROUP: // xs:group
                case StandardNames.XS_COMPLEX_TYPE: // xs:complexType
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                case StandardNames.XS_notation: // xs:notation
                    phase = 2;
                    break;
                // Any other child, including an unknown element, is reported as not allowed here.
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Once every child has been validated, merge into this document's schema the components of the
     * included and imported schema documents.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // This runs after validation, so included and imported documents have already been read.
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            PreparedSchema other = null;
            if (child instanceof XSDInclude) {
                other = ((XSDInclude) child).getIncludedSchema();
            } else if (child instanceof XSDImport) {
                other = ((XSDImport) child).getImportedSchema();
            }
            // Skipping other == schema stops a schema from being copied into itself.
            if (other != null && other != schema) {
                try {
                    // A failed copy is reported against the include or import that caused it, and
                    // the remaining children are still merged.
                    other.copyTo(schema, compiler);
                } catch (SchemaException err) {
                    ((SchemaElement) child).error(err);
                }
            }
        }
    }

}
