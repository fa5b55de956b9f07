/*
 * Compiles an xs:extension element by moving its children into the UserComplexType of the
 * enclosing complex type, marked as derived by extension. prepareAttributes finds that type, sets
 * the derivation method and resolves @base into a base TypeReference. validate checks the order of
 * children, and within simpleContent it rejects openContent and model groups. postValidate then
 * passes the open content, particle, attributes, attribute groups, assertions and attribute
 * wildcard of the children on to the complex type. If the containing type could not be found,
 * complexType stays null and postValidate does nothing.
 */
package com.welromex.schema.sdoc;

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
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDExtension extends SchemaElement {
    
    /**
     * Stays null when the containing complex type cannot be found. postValidate checks for this
     * before using it.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent is xs:simpleContent. validate uses it to forbid element content.
     */
    private boolean isSimpleContent;

    public void prepareAttributes() throws SchemaException {
        try
        {
            complexType = getContainingComplexType();
        }
        catch(SchemaException e)
        {
            // The error is attached to this element so the report points here. Returning early
            // leaves complexType null.
            e.setLocator(this);
            error(e);
            return;
        }
        
        isSimpleContent = getParent() instanceof XSDSimpleContent;
        // The derivation method is set before @base is examined, so it holds even when @base is
        // missing or invalid.
        complexType.setDerivationMethodName("extension");
        AttributeCollection atts = getAttributeList();
        String allowed[] = new String[] {"base", "id"};
        allowAttributes(atts, allowed);
        String base = atts.getValue("", "base");
        // @base is required. processId runs only after a base has resolved, so an unresolvable
        // base returns before it.
        if(base != null) {
            int baseFingerprint;
            try
            {
                baseFingerprint = getFingerprint(base, 0);
            }
            catch(SchemaException err)
            {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");
            // Only the fingerprint is known at this point. The TypeReference is left to be bound
            // to the base type later.
            TypeReference baseType = new TypeReference(baseFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);
            processId();
        } else
        {
            missingAttribute("base");
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        // The first offending child reports an error and validate returns, so any further
        // offending children are not reported.
        if(isSimpleContent)
        {
            AxisIterator iter = iterateAxis(AxisInfo.CHILD);
            NodeInfo child;
            while((child = iter.next()) != null) {
                int fp = child.getFingerprint();
                switch(fp)
                {
                case StandardNames.XS_OPEN_CONTENT:
                    error("An <openContent> element cannot appear in simple content");
                    return;
                
                case StandardNames.XS_ALL:
                case StandardNames.XS_CHOICE:
                case StandardNames.XS_GROUP:
                case StandardNames.XS_SEQUENCE:
                    String name = child.getLocalPart();
                    // Builds the message with the right article, so "all" gives "An" and
                    // "sequence" gives "A". The name is wrapped by Err.wrap.
                    error((name.equals("all") ? "An" : "A") + ' ' + Err.wrap(name, 1) + " model group cannot appear in simple content");
                    return;
                }
            }
        }
    }

    /**
     * Start state 0 moves to 5 after annotation, 4 after openContent, 2 after a model group or
     * group, 1 after attributes, 3 after anyAttribute and 6 after assert. For example, annotation,
     * sequence, attribute, anyAttribute, assert is accepted. An attribute after anyAttribute is
     * rejected, since state 3 allows only assert.
     */
    private static final int state0terms[] = {
        StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ANNOTATION, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP
    };
    private static final int state0targets[] = {
        2, 2, 6, 4, 5, 1, 3, 2, 1, 2
    };
    private static final int state1terms[] = {
        StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT
    };
    private static final int state1targets[] = {
        1, 1, 3, 6
    };
    private static final int state2terms[] = {
        StandardNames.XS_ATTRIBUTE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ASSERT
    };
    private static final int state2targets[] = {
        1, 1, 3, 6
    };
    private static final int state3terms[] = {
        StandardNames.XS_ASSERT
    };
    private static final int state3targets[] = {
        6
    };
    private static final int state4terms[] = {
        StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP, StandardNames.XS_CHOICE, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ALL, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT
    };
    private static final int state4targets[] = {
        1, 2, 2, 1, 2, 3, 2, 6
    };
    private static final int state5terms[] = {
        StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE, StandardNames.XS_ASSERT, StandardNames.XS_OPEN_CONTENT, StandardNames.XS_ATTRIBUTE_GROUP, StandardNames.XS_ANY_ATTRIBUTE, StandardNames.XS_ALL, StandardNames.XS_ATTRIBUTE, StandardNames.XS_GROUP
    };
    private static final int state5targets[] = {
        2, 2, 6, 4, 1, 3, 2, 1, 2
    };
    private static final int state6terms[] = {
        StandardNames.XS_ASSERT
    };
    private static final int state6targets[] = {
        6
    };
    private static final int stateTerms[][] = {
        state0terms, state1terms, state2terms, state3terms, state4terms, state5terms, state6terms
    };
    private static final int stateTargets[][] = {
        state0targets, state1targets, state2targets, state3targets, state4targets, state5targets, state6targets
    };

    /**
     * Every state is final, so any valid prefix, including no children, is accepted.
     */
    protected boolean isFinalState(int state)
    {
        return true;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if(complexType == null)
            return;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        // Attribute uses, attribute groups and assertions accumulate in document order. The
        // particle and the wildcards are set with a single value, and the state tables admit at
        // most one of each.
        while((child = iter.next()) != null)
            switch(child.getFingerprint())
            {
            case StandardNames.XS_OPEN_CONTENT:
                ElementWildcard ew = ((XSDOpenContent)child).getElementWildcard();
                // An openContent without an element wildcard still passes its mode, with a null
                // wildcard.
                Wildcard openContentWildcard = ew == null ? null : ew.getWildcard();
                String openContentMode = ((XSDOpenContent)child).getMode();
                complexType.setOpenContentWildcard(openContentWildcard, openContentMode, true);
                break;

            case StandardNames.XS_CHOICE:
            case StandardNames.XS_ALL:
            case StandardNames.XS_SEQUENCE:
                ModelGroupParticle group = ((XSDCompositor)child).getModelGroupParticle();
                complexType.setParticle(group);
                break;

            case StandardNames.XS_GROUP:
                ModelGroupParticle modelGroup = ((XSDGroup)child).getGroupReference();
                complexType.setParticle(modelGroup);
                break;

            case StandardNames.XS_ATTRIBUTE_GROUP:
                AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                complexType.addAttributeGroupReference(attrGroupRef);
                break;

            case StandardNames.XS_ATTRIBUTE:
                AttributeUse attrDecl = ((XSDAttribute)child).getAttributeUse();
                complexType.addAttributeUse(attrDecl);
                break;

            case StandardNames.XS_ASSERT:
                Assertion assertion = ((XSDAssert)child).getAssertion();
                complexType.addAssertion(assertion);
                break;

            case StandardNames.XS_ANY_ATTRIBUTE:
                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                complexType.setAnyAttribute(wildcard);
                break;
            }
    }

}
