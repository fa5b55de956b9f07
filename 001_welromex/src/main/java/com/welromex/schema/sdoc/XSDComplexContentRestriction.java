/*
 * Compiles an xs:restriction element inside xs:complexContent into settings on the complex type
 * that encloses it. prepareAttributes finds that type, marks it as derived by restriction, checks
 * the attributes and records a reference to the base type. validate checks the order of the
 * children against the state tables. postValidate then copies each child's compiled particle,
 * attribute use, attribute group reference, wildcard, assertion or open content into the same
 * type. The complexType field carries state between these phases, so prepareAttributes must run
 * first; if it cannot find the enclosing type, the field stays null and postValidate does nothing.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.Assertion;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

/**
 * A compiled xsd:complexContent/xsd:restriction element within a schema document
 */

public class XSDComplexContentRestriction extends SchemaElement {

    /**
     * Obtained from the enclosing complexType element in prepareAttributes; every later phase
     * writes into this same object, and it stays null if that lookup fails.
     */
    private UserComplexType complexType = null;

    public void prepareAttributes() throws SchemaException {

        try {
            // On failure the error is reported with this element as its locator, and the method
            // returns before anything is set.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }

        // Restriction is recorded before any attribute is checked, so the derivation method is set
        // even when base is missing or unresolvable.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        AttributeCollection atts = getAttributeList();

        // Only the unprefixed base and id attributes are permitted here; allowAttributes reports
        // any others.
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        processId();

        // The base type must be restricted by this type

        String base = atts.getValue("", "base");
        // With no base attribute, no base type reference is set by this element.
        if (base != null) {

            int baseFingerprint;
            try {
                // An unresolvable QName reports only the message and returns, so the type is left
                // without a base reference.
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // Some built-in types are accepted only with a warning; others cannot be used as a base type
            if (baseFingerprint != StandardNames.XS_DAY_TIME_DURATION && baseFingerprint != StandardNames.XS_YEAR_MONTH_DURATION) {
                // For example, base="xs:anyAtomicType" reports an error but does not return, so
                // the reference below is still created and compilation carries on.
                if (baseFingerprint == StandardNames.XS_ANY_ATOMIC_TYPE || baseFingerprint == StandardNames.XS_UNTYPED) {
                    error("Type " + base + " cannot be used as a base type");
                }
            } else {
                // The two duration types get only a warning and are then referenced like any other
                // base.
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            }

            // Create a forwards reference to the base type
            TypeReference baseType = new TypeReference(
                    baseFingerprint,
                    (EnterpriseConfiguration)getConfiguration(),
                    this);
            // The reference is only a fingerprint at this point, so the base type may be declared
            // later in the schema than this type.
            complexType.setBaseTypeReference(baseType);

        }

    }

    /**
     * Only the child sequence is checked here; the compiler argument is not used.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Validate the content model

        checkContentModel(stateTerms, stateTargets, false);
    }

    // Content model automaton: for each state, the permitted child element fingerprints and their target states
    private static final int[] state0terms = {StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP};
    /**
     * Each stateNterms[i] pairs with stateNtargets[i]: a child with that fingerprint in state N
     * moves to that target state. For example, annotation goes to 5, then sequence to 2, then
     * attribute to 1, then assert to 6; a second sequence met in state 1 has no entry there.
     */
    private static final int[] state0targets = {2, 2, 6, 4, 5, 1, 3, 2, 1, 2};
    private static final int[] state1terms = {StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT};
    private static final int[] state1targets = {1, 1, 3, 6};
    private static final int[] state2terms = {StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT};
    private static final int[] state2targets = {1, 1, 3, 6};
    private static final int[] state3terms = {StandardNames.XS_ASSERT};
    private static final int[] state3targets = {6};
    private static final int[] state4terms = {StandardNames.XS_GROUP, StandardNames.XS_CHOICE, StandardNames.XS_ALL, StandardNames.XS_SEQUENCE};
    private static final int[] state4targets = {2, 2, 2, 2};
    private static final int[] state5terms = {StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP};
    private static final int[] state5targets = {2, 2, 6, 4, 1, 3, 2, 1, 2};
    private static final int[] state6terms = {StandardNames.XS_ASSERT};
    private static final int[] state6targets = {6};

    /**
     * Indexed by state number; each terms array and its targets array must stay the same length
     * and in the same order.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets};


    @Override
    protected boolean isFinalState(int state) {
        // Every state counts as an end state, so a restriction with no children, or one that stops
        // after any accepted child, passes the check.
        return true;
    }

    /**
     * Null when the enclosing complex type could not be found.
     */
    public ComplexType getComplexType() {
        return complexType;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (complexType == null) {
            // the containing complex type could not be found; already reported
            return;
        }

        // Assemble the contents of the complex type

        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {

            // Children are handled in document order; annotation and any fingerprint without a
            // case are skipped.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ALL:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_SEQUENCE:
                    // A compositor and a group reference both go through setParticle; the state
                    // tables allow only one of them per restriction.
                    complexType.setParticle(((XSDCompositor)child).getModelGroupParticle());
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case StandardNames.XS_ASSERT:
                    Assertion assertion = ((XSDAssert)child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case StandardNames.XS_GROUP:
                    ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                    complexType.setParticle(modelGroup);
                    break;
                case StandardNames.XS_OPEN_CONTENT:
                    ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                    // An openContent with no wildcard child passes a null wildcard together with
                    // its mode.
                    Wildcard openContentWildcard = (ew == null ? null : ew.getWildcard());
                    String openContentMode = ((XSDOpenContent)child).getMode();
                    complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                    break;

            }
        }

    }

}
