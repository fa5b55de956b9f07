/*
 * Compiles an xs:complexType element into a UserComplexType in three phases. prepareAttributes
 * creates the type and reads its attributes. A named type gets its name code and a duplicate
 * check; an anonymous type is added to the schema's anonymous types. validate checks the child
 * order and sets the variety from the mixed attributes and any simpleContent or complexContent
 * child. postValidate either performs a redefinition inside xs:redefine, renaming the old type and
 * basing the new one on it, or defaults the base to xs:anyType. It then assembles the children's
 * components together with the schema's default attributes and default open content. The fields
 * set in prepareAttributes are read by the later phases, so that call order is required.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * An xsd:schema/xsd:complexType element in the schema document
 */

public class XSDComplexType extends SchemaElement {

    /**
     * Null means the attribute was absent, which validate keeps distinct from false when checking
     * that complexType and complexContent agree.
     */
    Boolean mixed;
    /**
     * Stays true when the attribute is absent or invalid; assembleParticles reads it to decide
     * whether the default attribute group is added.
     */
    boolean defaultAttributesApply = true;

    /**
     * Set if the complexType is being redefined, that is, if its parent is an xs:redefine element.
     */

    private boolean isRedefinition;
    /**
     * A new object is created on each prepareAttributes call; the later phases work on it.
     */
    private UserComplexType complexType = null;

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema.getConfiguration(), this);
        // postValidate compares this URI on the old type with the redefine's schemaLocation
        // document.
        complexType.setSchemaDocumentURI(getParent().getSystemId());

        // Fixed here and used by the duplicate check, by validate and by postValidate.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();

        // A top-level type must have a name; a local type may not carry name, abstract, block or
        // final.
        if (isTopLevel()) {
            String[] allowed = {"abstract", "block", "defaultAttributesApply", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"defaultAttributesApply", "id", "mixed"};
            allowAttributes(atts, allowed);
        }

        // The value is trimmed, and only "true" or "1" switches debugging on; any other value is
        // ignored without an error.
        String debug = atts.getValue("http://saxon.sf.net/", "debug");
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        processId();

        String attValue = Whitespace.trim(atts.getValue("", "name"));
        if (attValue != null) {
            int nameCode;
            try {
                nameCode = getNameCode(attValue, 1);
            } catch (SchemaException err) {
                // After a bad name, a placeholder built from this object's hash code is used, so
                // later messages still have something to print.
                nameCode = StandardNames.XS_INVALID_NAME;
                attValue = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }
            complexType.setNameCode(nameCode);

            // duplicate check applies only to user-defined (non built-in) type names
            int fp = nameCode & NamePool.FP_MASK;
            // A redefinition is exempt because its name is expected to exist already; the old type
            // is renamed later in postValidate.
            if (!isRedefinition && (schema.getSchemaType(fp) != null && fp > 1023)) {
                duplicate("type", attValue);
            }
        } else {
            // An anonymous type gets an allocated code and is added to the schema's anonymous
            // types, so it can be reached without a name.
            int nc = allocateAnonymousTypeCode();
            complexType.setNameCode(nc);
            schema.addAnonymousType(complexType);
        }

        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        if (mixedAtt != null) {
            // The parsed value is only stored here; validate turns it into a variety.
            mixed = parseBooleanAttribute("mixed", mixedAtt);
        }

        attValue = atts.getValue("", "abstract");
        if (attValue != null) {

            boolean isAbstract = parseBooleanAttribute("abstract", attValue);
            complexType.setAbstract(isAbstract);
        }

        String blockVal = atts.getValue("", "block");
        // A missing block or final takes the blockDefault or finalDefault of the enclosing schema
        // element; a present value is parsed instead.
        if (blockVal == null) {
            // inherit the block attribute of the parent schema element
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            int f = parseFinalOrBlock("block", blockVal, 3);
            complexType.setBlock(f);
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            // inherit the final attribute of the parent schema element
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 3);
            complexType.setFinalProhibitions(f);
        }

        String applyAtt = Whitespace.trim(atts.getValue("", "defaultAttributesApply"));
        if (applyAtt != null) {
            // Accepts true, 1, false or 0 after trimming; anything else reports an error and
            // leaves the field at true.
            if (applyAtt.equals("true") || applyAtt.equals("1")) {
                defaultAttributesApply = true;
            } else if (applyAtt.equals("false") || applyAtt.equals("0")) {
                defaultAttributesApply = false;
            } else {
                invalidAttributeValue("defaultAttributesApply", applyAtt, "Must be true or false");
            }
        }


    }

    public UserComplexType getComplexType() {
        return complexType;
    }

    /**
     * Works out the variety from the children: simple content gives VARIETY_SIMPLE, mixed complex
     * content gives VARIETY_MIXED, other content gives VARIETY_ELEMENT_ONLY. Feature checks depend
     * on the language version.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Validate the content model

        checkContentModel(stateTerms, stateTargets, false);

        // Determine the variety from the mixed attributes and the simpleContent/complexContent children

        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;
        // An absent mixed attribute counts as false here.
        boolean thisMixed = mixed != null && (boolean)mixed;

        // This starting variety holds unless a simpleContent or complexContent child overrides it
        // below.
        complexType.setVariety(thisMixed ? ComplexType.VARIETY_MIXED : ComplexType.VARIETY_ELEMENT_ONLY);

        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_SIMPLE_CONTENT) {
                foundSimpleContent = true;
                complexType.setVariety(ComplexType.VARIETY_SIMPLE);
                // Only checked under version 11; under 10, mixed="true" with simpleContent is
                // accepted and the variety is still simple.
                if (thisMixed && compiler.getLanguageVersion() == 11) {
                    error("The <complexType> must not specify mixed='true' when <simpleContent> is present");
                }
            } else if (fp == StandardNames.XS_COMPLEX_CONTENT) {
                foundComplexContent = true;
                Boolean ccMixed = ((XSDComplexContent)child).getMixedAttribute();
                if (compiler.getLanguageVersion() == 11) {
                    // Checked only when both attributes are present. For example, complexType
                    // mixed="true" with complexContent mixed="false" is an error under 11, while
                    // under 10 the variety becomes mixed because one side is true.
                    if (mixed != null && ccMixed != null && !mixed.equals(ccMixed)) {
                        error("If mixed is specified on both <complexType> and <complexContent>, they must agree");
                    }
                }
                boolean eitherMixed = thisMixed || (ccMixed != null && (boolean)ccMixed);
                complexType.setVariety(eitherMixed ? ComplexType.VARIETY_MIXED : ComplexType.VARIETY_ELEMENT_ONLY);
            } else if (fp == StandardNames.XS_ASSERT) {
                if (compiler.getLanguageVersion() == 10) {
                    error("Assertions require XSD 1.1 to be enabled");
                }
            } else if (fp == StandardNames.XS_OPEN_CONTENT) {
                if (compiler.getLanguageVersion() == 10) {
                    error("Open content requires XSD 1.1 to be enabled");
                }
            }
        }

        // A redefinition has to contain simpleContent or complexContent, because postValidate
        // bases the new type on its old self.
        if (isRedefinition && !foundSimpleContent && !foundComplexContent) {
            error("A redefined complex type must be derived by extension or restriction");
        }

    }


    // Content model automaton: for each state, the permitted child element fingerprints and their target states
    private static final int[] state0terms = {StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SIMPLE_CONTENT, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_COMPLEX_CONTENT};
    /**
     * Parallel to state0terms. simpleContent or complexContent goes to state 2, which has no
     * entries, so nothing may follow them. annotation goes to 6, which is state 0 without
     * annotation. openContent goes to 5, where a model group, attributes or an assert may follow.
     * assert goes to 7, where only more asserts are allowed.
     */
    private static final int[] state0targets = {3, 3, 7, 5, 6, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state1terms = {StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT};
    private static final int[] state1targets = {1, 1, 4, 7};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    private static final int[] state3terms = {StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT};
    private static final int[] state3targets = {1, 1, 4, 7};
    private static final int[] state4terms = {StandardNames.XS_ASSERT};
    private static final int[] state4targets = {7};
    private static final int[] state5terms = {StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_CHOICE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ALL, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT};
    private static final int[] state5targets = {1, 3, 3, 1, 3, 4, 3, 7};
    private static final int[] state6terms = {StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SIMPLE_CONTENT, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_COMPLEX_CONTENT};
    private static final int[] state6targets = {3, 3, 7, 5, 1, 4, 2, 3, 1, 3, 2};
    private static final int[] state7terms = {StandardNames.XS_ASSERT};
    private static final int[] state7targets = {7};

    /**
     * Indexed by state number; each terms array and its targets array must stay parallel.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms, state7terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets, state7targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is an end state, so an empty complexType passes the content check.
        return true;
    }

    /**
     * Perform second-phase validation.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // The redefine parent supplies two schemas: the one searched for the old type and the one
        // that receives both types.
        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();

            // The base given by the restriction or extension child must be this same type name.
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }

            // Returning here also skips assembleParticles, so the type gets no particles or
            // attributes.
            if (externalSchema == null) {
                return;
            }

            UserDefinedType oldType = (UserDefinedType)externalSchema.getSchemaType(complexType.getFingerprint());
            // This return likewise skips assembleParticles; the simple type case below reports an
            // error but continues.
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) + " because it is not present in the redefined schema");
                return;
            } else if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type "+Err.wrap(complexType.getName())+"as a complex type");
            }

            // A mismatch in the document URI only produces a warning.
            if (!((XSDRedefine)getParent()).getExternalSchemaDocumentURI().equals(oldType.getSchemaDocumentURI())){
                compiler.warning("The redefined complex type was found, but not in the " +
                        "schema document referenced by the schemaLocation attribute of the " +
                        "containing <xs:redefine> element. This is not allowed by the XSD specification. " +
                        "However, Saxon does not currently enforce this rule.", this);
            }

            // Perform the redefinition. We use the following algorithm:
            // (a) rename the original type so that it cannot be found
            // (b) define the new type with the renamed original type as its base type
            // (c) register both types against their respective names

            complexType.setRedefinitionLevel(oldType.getRedefinitionLevel() + 1);

            // (a) rename the existing type

            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            // For example, a type named T becomes T_ followed by this type's hash code, so the old
            // definition no longer resolves under T.
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = pool.getPrefix(complexType.getNameCode());
            // Masking keeps only the fingerprint, so newNameCode carries no prefix information.
            int newNameCode = pool.allocate(prefix, uri, newLocalName) & NamePool.FP_MASK;
            oldType.setNameCode(newNameCode);

            // (b) define the new type in terms of the old one

            TypeReference baseType = new TypeReference(
                    newNameCode,
                    complexType.getConfiguration(),
                    this);
            // This replaces the base reference set by the derivation child, which pointed at this
            // type's own name.
            complexType.setBaseTypeReference(baseType);

            // (c) register the relabelled old type and the new type against their respective names

            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);

            // For simple content, the content simple type is also rebased on the renamed old type
            // and registered, when it is a SimpleTypeDefinition.
            if (complexType.isSimpleContent()) {
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType)simpleTypeRef.getTarget();
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)simpleType).setBaseTypeReference(baseType);
                    redefinedSchema.addType(simpleType);
                }
            }

        } else {
            // There's no base type registered for the type xs:anyType, but we want
            // the complexType that records the schema-defined xs:anyType declaration
            // to have this type as its base type, so that user-defined subtypes
            // of xs:anyType will be recognized as subtypes of xs:anyType.

            if (complexType.getBaseTypeReference() == null) {
                // There is no registered type to resolve this against, so the target is set
                // directly to the built-in xs:anyType.
                TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, complexType.getConfiguration(), this);
                ref.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(ref);
            }
            // Only xs:anyType may name itself as its base.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint()
                    && complexType.getFingerprint() != StandardNames.XS_ANY_TYPE) {
                error("A complex type must not be based on itself");
            }
        }

        // Reached on both paths unless one of the earlier returns was taken.
        assembleParticles();

    }


    /**
     * Assemble the complex type definition from its children, applying the schema's default
     * attributes and default open content where appropriate.
     */

    private void assembleParticles() throws SchemaException {

        Wildcard openContentWildcard = null;
        String openContentMode = null;
        XSDSchema schemaDefiningDefaults;
        // Under xs:override, the defaults come from the schema document being overridden rather
        // than from the document holding this element.
        if (getParent() instanceof XSDOverride) {
            SchemaDocument original = ((XSDOverride)getParent()).getOriginalSchemaDocument();
            schemaDefiningDefaults = original.getXSDSchema();
        } else {
            schemaDefiningDefaults = getXSDSchema();
        }
        AttributeGroupReference defaultAttributes = schemaDefiningDefaults.getDefaultAttributeGroupReference();
        // The default attribute group is added before any child attribute, and only when
        // defaultAttributesApply is true.
        if (defaultAttributes != null && defaultAttributesApply) {
            complexType.addAttributeGroupReference(defaultAttributes);
        }

        // Assemble the contents of the complex type
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            // Children are handled in document order; compositor, element and group children all
            // go through setParticle.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ALL:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case StandardNames.XS_ASSERT:
                    complexType.addAssertion(((XSDAssert)child).getAssertion());
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XS_COMPLEX_CONTENT:
                    // This copies the open content already recorded on the type, so that it takes
                    // precedence over the schema default applied below.
                    openContentWildcard = complexType.getOpenContentWildcard();
                    openContentMode = complexType.getOpenContentModeString();
                    break;
                case StandardNames.XS_ELEMENT:
                    ElementParticle element = ((XSDElement)child).getElementParticle();
                    complexType.setParticle(element);
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                    // An openContent with no wildcard child leaves the wildcard null but keeps its
                    // mode.
                    openContentWildcard = (ew == null ? null : ew.getWildcard());
                    openContentMode = ((XSDOpenContent)child).getMode();
                    break;
                default:
                    break;
            }
        }

        // Explicit open content wins; otherwise the schema default applies unless the mode is
        // "none". For example, openContent mode="none" with no wildcard gives null and "none", so
        // no default is applied; a type with no open content at all has a null mode and gets the
        // default.
        if (openContentWildcard != null) {
            complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
        } else if (schemaDefiningDefaults.getDefaultOpenContentWildcard() != null
                   && !"none".equals(openContentMode)) {
            complexType.setOpenContentWildcard(
                    schemaDefiningDefaults.getDefaultOpenContentWildcard(),
                    schemaDefiningDefaults.getDefaultOpenContentMode(),
                    schemaDefiningDefaults.defaultOpenContentAppliesToEmpty());
        }

    }

}
