package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.PreprocessFacet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:restriction element within xs:simpleType: the base type is given by the base attribute or
 * by an inline xs:simpleType child, and the children that follow are facets, XSD 1.1 assertions,
 * or saxon:preprocess.
 */

public class XSDSimpleTypeRestriction extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    private boolean foundBase = false;

    public void prepareAttributes() throws SchemaException {
        // The restriction writes into the definition owned by the enclosing xs:simpleType.
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("restriction");
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();

        String base = atts.getValue("", "base");
        if (base != null) {
            // foundBase is set before the QName is resolved, so an unresolvable base still counts
            // as present for the checks in validate.
            foundBase = true;
            int fp;
            try {
                fp = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(fp, base, "a base type");
            typeDefinition.setBaseTypeReference(
                    new TypeReference(fp, (EnterpriseConfiguration) getConfiguration(), this));
        }
    }

    /**
     * The content is an optional annotation, then an optional simpleType (only when there is no
     * base attribute), then facets, assertions and saxon:preprocess elements.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // saxon:preprocess counts as a facet here, in phase 3.
        int phase = 0;   // 0 = start, 1 = after annotation, 2 = after simpleType, 3 = among the facets
        boolean foundSimpleType = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {  // xs:annotation
                // An annotation after any other child is an error.
                if (phase > 0) {
                    mustBeFirstElement("annotation");
                }
                phase = 1;
            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {  // xs:simpleType
                // Both conflicts are reported but processing continues. In postValidate the inline
                // type then overrides the base attribute.
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                } else if (phase > 1) {
                    mustPrecede("simpleType", "facets");
                }
                foundSimpleType = true;
                phase = 2;
            } else if (child instanceof XSDFacet || child instanceof SaxonPreprocess) {
                phase = 3;
            } else if (fp == StandardNames.XS_ASSERTION) {  // xs:assertion
                if (compiler.getLanguageVersion() == 10) {
                    ((SchemaElement) child).error("Assertions require XSD 1.1 to be enabled");
                }
                phase = 3;
            } else {
                // An illegal child leaves the phase unchanged.
                illegalElement(child);
            }
        }
        // A restriction with neither a base attribute nor an inline simpleType has no base type at
        // all.
        if (!foundBase && !foundSimpleType) {
            error("A <restriction> element must have either a base attribute or a <simpleType> child");
        }
    }

    /**
     * Add the inline base type and the facets to the simple type definition
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // The inline type's definition must already exist, otherwise getSimpleTypeDefinition
            // throws. The reference is bound to it directly.
            if (child instanceof XSDSimpleType) {
                SimpleTypeDefinition base = ((XSDSimpleType) child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(base.getFingerprint(),
                        (EnterpriseConfiguration) getConfiguration(), (XSDSimpleType) child);
                ref.setTarget(base);
                typeDefinition.setBaseTypeReference(ref);
            } else if (child instanceof XSDFacet) {
                Facet facet = ((XSDFacet) child).getFacet();
                if (facet != null) {
                    typeDefinition.addFacet(facet);
                }
            } else if (child instanceof XSDAssert) {
                typeDefinition.addFacet(new AssertionFacet(((XSDAssert) child).getAssertion()));
            } else if (child instanceof SaxonPreprocess) {
                SaxonPreprocess p = (SaxonPreprocess) child;
                typeDefinition.addFacet(new PreprocessFacet(p.getAction(), p.getReverseAction()));
            }
        }
    }
}
