package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.PreprocessFacet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:restriction element within xs:simpleContent. The complex type is derived by restriction
 * from the base type; the type of its content is an anonymous simple type that restricts the
 * content type of the base (or the inline xs:simpleType child) by the facets given here. The
 * attributes, attribute wildcard and assertions given here apply to the complex type.
 */

public class XSDSimpleContentRestriction extends SchemaElement {

    private UserComplexType complexType = null;
    private SimpleTypeDefinition contentType = null;

    public void prepareAttributes() throws SchemaException {
        try {
            // When there is no containing complex type, the error is reported and complexType
            // stays null. postValidate then does nothing.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // The derivation method is recorded before the base is checked, so the type is marked as a
        // restriction even when base is missing or invalid.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        String base = atts.getValue("", "base");
        if (base == null) {
            missingAttribute("base");
            // Returning here leaves contentType null. postValidate then skips the simpleType,
            // facet and assertion children but still adds the attributes to the complex type.
            return;
        }
        int baseFingerprint;
        try {
            baseFingerprint = getFingerprint(base, 0);
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        checkPermittedType(baseFingerprint, base, "a base type");
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // The complex type and its content type get separate references to the same base
        // fingerprint. Only the content type's reference is replaced by an inline xs:simpleType in
        // postValidate.
        complexType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));

        // the anonymous simple type of the restricted content
        contentType = new SimpleTypeDefinition(config);
        contentType.setLocator(this);
        contentType.setSchemaDocumentURI(getSystemId());
        contentType.setNameCode(allocateAnonymousTypeCode());
        contentType.setIsSimpleContent(true);
        contentType.setDerivationMethodName("restriction");
        contentType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
        // The anonymous content type is added to the schema as a component of its own.
        getSchema().addComponent(contentType);

        TypeReference contentRef = new TypeReference(contentType.getFingerprint(), config, this);
        // The reference is bound directly to the new definition rather than left to be resolved by
        // fingerprint.
        contentRef.setTarget(contentType);
        complexType.setSimpleContentTypeReference(contentRef);
    }

    /**
     * The content is an optional annotation, an optional simpleType, the facets, then the
     * attribute declarations, an optional anyAttribute and the assertions on the complex type.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        int phase = 0;  // 0 start, 1 annotation, 2 simpleType, 3 facets, 4 attributes, 5 anyAttribute, 6 asserts
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            int fp = child.getFingerprint();
            int childPhase;
            if (fp == StandardNames.XS_ANNOTATION) {
                childPhase = 1;
            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                childPhase = 2;
            } else if (child instanceof XSDFacet || child instanceof SaxonPreprocess || fp == StandardNames.XS_ASSERTION) {
                childPhase = 3;
                // Version 10 means XSD 1.0. The error is reported on the child and the ordering
                // check still runs.
                if (fp == StandardNames.XS_ASSERTION && compiler.getLanguageVersion() == 10) {
                    ((SchemaElement) child).error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == StandardNames.XS_ATTRIBUTE || fp == StandardNames.XS_ATTRIBUTE_GROUP) {
                childPhase = 4;
            } else if (fp == StandardNames.XS_ANY_ATTRIBUTE) {
                childPhase = 5;
            } else if (fp == StandardNames.XS_ASSERT) {
                childPhase = 6;
                if (compiler.getLanguageVersion() == 10) {
                    ((SchemaElement) child).error("Assertions require XSD 1.1 to be enabled");
                }
            } else {
                illegalElement(child);
                // An illegal element is skipped without the ordering check and does not advance
                // the phase.
                continue;
            }
            // Phases must not decrease. Annotation, simpleType and anyAttribute may appear once
            // each, while facets, attributes and asserts may repeat. For example, annotation,
            // facet, annotation gives phases 1, 3, 1, so the second annotation is reported.
            if (childPhase < phase || (childPhase == phase && (phase == 1 || phase == 2 || phase == 5))) {
                error("Element " + child.getDisplayName() + " is not allowed at this position within " +
                        getDisplayName());
            }
            // The phase takes the child's value even when the child was out of order.
            phase = childPhase;
        }
    }

    /**
     * Add the facets to the content type, and the attributes and assertions to the complex type
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // complexType is null only when prepareAttributes found no containing complex type.
        if (complexType == null) {
            return;
        }
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            switch (child.getFingerprint()) {
                // An inline simpleType replaces the base reference set in prepareAttributes, so
                // the content type restricts it instead.
                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType: the base of the content type
                    if (contentType != null) {
                        SimpleTypeDefinition base = ((XSDSimpleType) child).getSimpleTypeDefinition();
                        TypeReference ref = new TypeReference(base.getFingerprint(),
                                (EnterpriseConfiguration) getConfiguration(), (XSDSimpleType) child);
                        ref.setTarget(base);
                        contentType.setBaseTypeReference(ref);
                    }
                    break;
                // xs:assertion goes to the content type as a facet, unlike xs:assert, which goes
                // to the complex type.
                case StandardNames.XS_ASSERTION: // xs:assertion: a facet of the content type
                    if (contentType != null) {
                        contentType.addFacet(new AssertionFacet(((XSDAssert) child).getAssertion()));
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    complexType.addAttributeUse(((XSDAttribute) child).getAttributeUse());
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    complexType.addAttributeGroupReference(((XSDAttributeGroup) child).getAttributeGroupReference());
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    complexType.setAnyAttribute(((XSDAnyAttribute) child).getWildcard());
                    break;
                case StandardNames.XS_ASSERT:
                    complexType.addAssertion(((XSDAssert) child).getAssertion());
                    break;
                default:
                    // Facets and preprocess actions are added in document order. A facet element
                    // that produced no Facet is skipped.
                    if (contentType != null && child instanceof XSDFacet) {
                        Facet facet = ((XSDFacet) child).getFacet();
                        if (facet != null) {
                            contentType.addFacet(facet);
                        }
                    } else if (contentType != null && child instanceof SaxonPreprocess) {
                        SaxonPreprocess p = (SaxonPreprocess) child;
                        contentType.addFacet(new PreprocessFacet(p.getAction(), p.getReverseAction()));
                    }
                    break;
            }
        }
    }
}
