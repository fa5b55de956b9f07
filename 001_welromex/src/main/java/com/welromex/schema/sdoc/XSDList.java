/*
 * Handles an xs:list element inside a simple type definition. prepareAttributes marks the
 * containing simple type as derived by list and, when itemType is present, attaches a type
 * reference to the named item type. validate checks the child elements, and postValidate binds an
 * inline simpleType child as the item type. The foundItemType flag is set in prepareAttributes and
 * read in validate, so prepareAttributes must run before validate for the itemType and simpleType
 * checks to be correct.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * xs:list elemement in xs:simpleType
 */

public class XSDList extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    /**
     * True once an itemType attribute is seen, even if its name later fails to resolve, so
     * validate still treats the attribute as present.
     */
    private boolean foundItemType = false;

    /**
    * Prepare attributes of this node
    */

    public void prepareAttributes() throws SchemaException {

        // The list settings are written onto the enclosing simple type, which is assumed to exist.
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("list");
        AttributeCollection atts = getAttributeList();

        String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);
        processId();

        String itemTypeName = atts.getValue("", "itemType");
        // Without itemType no reference is set here; the item type must then come from an inline
        // simpleType child in postValidate.
        if (itemTypeName != null) {
            foundItemType = true;
            int itemTypeFingerprint;
            try {
                itemTypeFingerprint = getFingerprint(itemTypeName, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                // On an unresolvable name no type reference is attached, but foundItemType stays
                // true.
                return;
            }

            // some built-in types are accepted as item types only with a warning,
            // others are rejected

            if (itemTypeFingerprint == StandardNames.XS_DAY_TIME_DURATION || itemTypeFingerprint == StandardNames.XS_YEAR_MONTH_DURATION) {
                warning("Type " + itemTypeName + " is recognized by Saxon but is not interoperable");
            } else if (itemTypeFingerprint == StandardNames.XS_ANY_SIMPLE_TYPE ||
                    itemTypeFingerprint == StandardNames.XS_UNTYPED_ATOMIC ||
                    itemTypeFingerprint == StandardNames.XS_UNTYPED) {
                error("Type " + itemTypeName + " cannot be used as an item type");
            }
            TypeReference typeRef = new TypeReference(
                    itemTypeFingerprint,
                    (EnterpriseConfiguration)getConfiguration(),
                    this);
            typeDefinition.setItemTypeReference(typeRef);
        }
    }

    /**
     * Validate this component
     */

    public void validate(SchemaCompiler manager) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;

        // iterate over the child axis
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            // Children are matched by fingerprint, so only xs:annotation and xs:simpleType are
            // accepted and anything else is reported as illegal.
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    // An annotation that appears after the simpleType child breaks the rule that
                    // annotation comes first.
                    if (foundSimpleType) mustBeFirstElement("annotation");
                    if (foundAnnotation) duplicateElement("annotation");
                    foundAnnotation = true;
                    break;

                case StandardNames.XS_SIMPLE_TYPE: // xs:simpleType
                    // An inline simpleType together with an itemType attribute is reported,
                    // because each would define the item type.
                    if (foundItemType) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "itemType");                        
                    }
                    if (foundSimpleType) duplicateElement("simpleType");
                    foundSimpleType = true;
                    break;

                default:
                    illegalElement(child);
                    break;

            }
        }

        // At least one source for the item type is required.
        if (!foundItemType && !foundSimpleType) {
            String err = "A <list> element must either have an @itemType attribute or a <simpleType> child";
            error(err);
        }
    }

    /**
     * Validate this component after schema-wide cross-references have been resolved, but before
     * redefinitions have been applied
     */

    public void postValidate(SchemaCompiler manager) throws SchemaException {
        // iterate over the child axis
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child=iter.next())!=null) {
            // An inline simpleType needs no name lookup, so the reference is bound directly to its
            // definition through setTarget.
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) { // xs:simpleType
                SimpleTypeDefinition itemType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference typeRef = new TypeReference(
                        itemType.getFingerprint(),
                        (EnterpriseConfiguration)getConfiguration(),
                        (XSDSimpleType)child);
                typeRef.setTarget(itemType);
                typeDefinition.setItemTypeReference(typeRef);
            }
        }
    }
}
