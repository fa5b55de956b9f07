/*
 * Compiles one xs:element of a schema document into an ElementDecl, an ElementParticle, or both.
 * prepareAttributes reads and checks the attributes. A named or top-level declaration gets an
 * ElementDecl, and a local declaration or an @ref gets an ElementParticle. It also sets the flags
 * and name code that the later phases read. validate checks the order of children against the
 * state tables, rejects children that conflict with @ref or @type, and records the nearest
 * enclosing complex type. postValidate then attaches type alternatives, identity constraints and
 * inline types to the declaration, and may add a default alternative.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserSimpleType;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

public class XSDElement extends SchemaElement {

    private boolean foundTypeReference = false;
    private boolean isReference = false;
    private int elementNameCode;
    private ElementDecl element = null;
    private ElementParticle elementParticle = null;

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();
        // Computed before the name branch, which needs it to choose between the "any content"
        // warning and the missing-name error.
        isReference = atts.getValue("", "ref") != null;
        // A top-level declaration may not use ref, form, minOccurs, maxOccurs or a local
        // targetNamespace, and must have a name. A local one may not use abstract, final or
        // substitutionGroup.
        if(isTopLevel()) {
            String allowed[] = new String[] {
                "abstract", "block", "default", "final", "fixed", "id", "name", "nillable", "substitutionGroup", "type"
            };
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String allowed[] = new String[] {
                "block", "default", "fixed", "form", "id", "maxOccurs", "minOccurs", "name", "nillable", 
                "ref", "targetNamespace", "type"
            };
            allowAttributes(atts, allowed);
        }
        // The form is resolved in this order: an explicit @form, then "qualified" at top level,
        // then the schema's elementFormDefault, then "unqualified". An invalid value is reported
        // but kept, so it fails the "qualified" test below and the name is treated as unqualified.
        String form = atts.getValue("", "form");
        if(form != null) {
            if(!form.equals("qualified") && !form.equals("unqualified"))
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
        } else
        if(isTopLevel())
            form = "qualified";
        else
        {
            form = getXSDSchema().getElementFormDefault();
            if(form == null)
                form = "unqualified";
        }
        // A local targetNamespace is an XSD 1.1 feature. It needs @name and excludes @form.
        String localTargetNamespace = atts.getValue("", "targetNamespace");
        if(localTargetNamespace != null)
        {
            if(getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10)
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            if(atts.getValue("", "name") == null)
                error("If there is no @name then there must be no @targetNamespace");
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }
        String attValue = atts.getValue("", "name");
        if(attValue != null) {
            element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
            element.setGeneratedId(Navigator.getPath(this));
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nc;
            try
            {
                // A local targetNamespace takes the qualified path whatever the form is.
                if(localTargetNamespace != null || "qualified".equals(form))
                    nc = getNameCode(attValue, 1);
                else
                    nc = getNameCode(attValue, 2);
            }
            catch(SchemaException err)
            {
                // On a bad name a fixed name code is used so processing can continue and
                // report further errors. error() records the problem without stopping here.
                nc = StandardNames.XS_INVALID_NAME;
                error(err.getMessage());
            }
            elementNameCode = nc;
            element.setNameCode(nc);
            // A named local declaration gets a particle that points back at its own ElementDecl.
            if(!isTopLevel()) {
                elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
                elementParticle.setNameCode(nc);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);
                // With no type, no children and no ref, the declaration accepts any content. If a
                // global element of the same name exists, the author probably meant ref, so a
                // warning is given.
                if(atts.getValue("", "type") == null && !hasChildNodes() && !isReference)
                {
                    // The low 20 bits of the name code are the fingerprint used to
                    // look up a global declaration.
                    boolean existsAsTopLevel = schema.getElementDecl(nc & NamePool.FP_MASK) != null;
                    // Falls back to scanning this schema document's top-level xs:element children,
                    // matching on local name only and ignoring namespaces.
                    if(!existsAsTopLevel)
                    {
                        // Look for a top-level element declaration with the same local name in this schema document
                        String localName = getNamePool().getLocalName(nc);
                        XSDSchema s = getXSDSchema();
                        AxisIterator top = s.iterateAxis(AxisInfo.CHILD, new NameTest(Type.ELEMENT, StandardNames.XS_ELEMENT, getNamePool()));
                        Item local;
                        while((local = top.next()) != null)
                            if(localName.equals(Navigator.getAttributeValue((NodeInfo)local, "", "name")))
                                existsAsTopLevel = true;
                    }
                    if(existsAsTopLevel)
                        warning("Local element declaration matches the name of a global element, and allows any content. Did you mean to write ref='" + attValue + "' instead of name='" + attValue + "'? " + "To suppress this warning, add type='xs:anyType'");
                }
            }
        } else
        if(!isReference)
            error("Either the @name or the @ref attribute must be supplied");
        // If both @name and @ref are given, this branch still runs and builds a second particle,
        // which replaces the one built above. The conflict itself is reported by
        // checkMutuallyExclusiveAttributes.
        attValue = atts.getValue("", "ref");
        if(attValue != null) {
            int nc;
            try
            {
                nc = getNameCode(attValue, 0);
            }
            catch(SchemaException err)
            {
                // A placeholder name keeps a usable particle after the error, so later phases can
                // continue.
                nc = getNamePool().allocate("", "", "error-object");
                error(err.getMessage());
            }
            elementNameCode = nc;
            elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
            elementParticle.setNameCode(nc);
            schema.addComponent(elementParticle);
            // Each pair is checked separately, so a ref with both type and block reports two
            // errors.
            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }
        // This is recovery for a top-level element with no usable name. A placeholder declaration,
        // named after the line number, keeps element non-null for the later phases.
        if(element == null && isTopLevel())
        {
            element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
            FastStringBuffer buff = new FastStringBuffer(64);
            generateId(buff);
            element.setGeneratedId(buff.toString());
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            element.setNameCode(getNamePool().allocate("", "", "unnamed-error-element-at-line-" + getLineNumber()));
        }
        // This is a local element with neither @name nor @ref, whose error was already reported.
        // It gets both a placeholder declaration and a particle so that validation can go on.
        if(elementParticle == null && !isTopLevel())
        {
            element = new ElementDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel(), this);
            FastStringBuffer buff = new FastStringBuffer(64);
            generateId(buff);
            element.setGeneratedId(buff.toString());
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nameCode = getNamePool().allocate("", "", "unnamed-error-element-at-line-" + getLineNumber());
            element.setNameCode(nameCode);
            elementParticle = new ElementParticle((EnterpriseConfiguration)getConfiguration(), this);
            elementParticle.setNameCode(nameCode);
        }
        processId();
        // These attributes belong to the declaration, so a local @ref-only particle skips them
        // all.
        if(element != null) {
            attValue = atts.getValue("", "abstract");
            if(attValue != null)
            {
                boolean isAbstract = parseBooleanAttribute("abstract", attValue);
                element.setAbstract(isAbstract);
            }
            attValue = atts.getValue("", "block");
            // An absent @block inherits the schema document's blockDefault.
            if(attValue == null)
            {
                if(element != null)
                    element.setBlock(getXSDSchema().getBlockDefault());
            } else
            {
                int f = parseFinalOrBlock("block", attValue, 19);
                element.setBlock(f);
            }
            attValue = atts.getValue("", "default");
            if(attValue != null)
                element.setDefaultValue(attValue);
            attValue = atts.getValue("", "final");
            // An absent @final inherits the schema document's finalDefault.
            if(attValue == null)
            {
                if(element != null)
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
            } else
            {
                int f = parseFinalOrBlock("final", attValue, 3);
                element.setFinalProhibitions(f);
            }
            attValue = atts.getValue("", "fixed");
            // When both default and fixed are given, the conflict is reported and only the default
            // value is kept.
            if(attValue != null) {
                if(atts.getValue("", "default") != null)
                    mutuallyExclusiveAttributes("default", "fixed");
                else
                    element.setFixedValue(StringValue.makeStringValue(attValue));
            }
            attValue = atts.getValue("", "substitutionGroup");
            // substitutionGroup is a whitespace-separated list of QNames, each resolved on its
            // own. For "a:x b:y", a bad "a:x" is reported while "b:y" is still added as a head.
            if(attValue != null) {
                for(StringTokenizer st = new StringTokenizer(attValue, " \t\r\n"); st.hasMoreTokens();) {
                    String head = st.nextToken();
                    try
                    {
                        int fp = getNameCode(head, 0);
                        element.addSubstitutionGroupHead(fp);
                    }
                    catch(SchemaException err)
                    {
                        error(err.getMessage());
                    }
                }
            }
            attValue = atts.getValue("", "type");
            // Only the fingerprint is resolved here. The TypeReference is left to be bound to the
            // actual type later.
            if(attValue != null)
            {
                foundTypeReference = true;
                try
                {
                    int fp = getFingerprint(attValue, 0);
                    checkPermittedType(fp, attValue, "an element type");
                    TypeReference ref = new TypeReference(fp, element.getConfiguration(), this);
                    element.setTypeReference(ref);
                }
                catch(SchemaException err)
                {
                    error(err.getMessage());
                }
            }
            attValue = atts.getValue("", "nillable");
            if(attValue != null) {
                boolean isNillable = parseBooleanAttribute("nillable", attValue);
                element.setNillable(isNillable);
            }
        }
        // Occurrence limits apply only to particles. If @minOccurs is absent, the particle keeps
        // its own minOccurs, and the local value of 1 is used only for the comparison.
        if(elementParticle != null)
        {
            attValue = atts.getValue("", "minOccurs");
            int minOccurs = 1;
            if(attValue != null) {
                minOccurs = processMinOccurs(attValue);
                elementParticle.setMinOccurs(minOccurs);
            }
            attValue = atts.getValue("", "maxOccurs");
            if(attValue != null) {
                // A negative maxOccurs skips the comparison. For example, minOccurs="2" with
                // maxOccurs="1" is reported, while a negative maxOccurs accepts any minOccurs.
                int maxOccurs = processMaxOccurs(attValue);
                if(maxOccurs >= 0 && maxOccurs < minOccurs)
                    error("maxOccurs is less than minOccurs");
                elementParticle.setMaxOccurs(maxOccurs);
            } else {
                // With maxOccurs absent, it defaults to 1.
                // So minOccurs=3 without maxOccurs fails this check, while minOccurs=0
                // gives 0..1.
                elementParticle.setMaxOccurs(1);
                int maxOccurs = elementParticle.getMaxOccurs();
                if(maxOccurs != -1 && elementParticle.getMinOccurs() > maxOccurs)
                    error("maxOccurs must not be less than minOccurs");
            }
        }
    }

    /**
     * Returns 0 until prepareAttributes has assigned a name code.
     */
    public int getElementNameCode()
    {
        return elementNameCode;
    }

    public ElementDecl getElementDeclaration()
    {
        return element;
    }

    public ElementParticle getElementParticle()
    {
        return elementParticle;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A local targetNamespace equal to the schema's own needs no further check.
        String localTargetNamespace = getAttributeValue("", "targetNamespace");
        if(localTargetNamespace != null && !localTargetNamespace.equals(getXSDSchema().getTargetNamespace()))
            checkLocalTargetNamespace("element");
        // Checks the order of children against the state tables below. The false flag is passed
        // through to the check without further use here.
        checkContentModel(stateTerms, stateTargets, false);
        if(element != null)
        {
            // Only the nearest enclosing complex type is recorded, because the loop breaks at the
            // first XSDComplexType ancestor.
            AxisIterator ancIter = iterateAxis(AxisInfo.ANCESTOR);
            NodeInfo anc;
            while((anc = ancIter.next()) != null)
                if(anc instanceof XSDComplexType)
                {
                    element.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
        }
        XSDAlternative lastAlternative = null;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while((child = iter.next()) != null) {
            String childName = child.getLocalPart();
            int childfp = child.getFingerprint();
            switch(childfp)
            {
            case StandardNames.XS_ALTERNATIVE:
                // Under XSD 1.0 the error is reported and validate returns at once, so any later
                // children go unchecked.
                if(isReference)
                    mutuallyExclusiveElementAndAttribute("alternative", "ref");
                if(compiler.getLanguageVersion() == 10)
                {
                    error("Conditional Type Assignment requires XML Schema 1.1 to be enabled");
                    return;
                }
                // An alternative without a test is allowed only in the last position. The check
                // runs when the next alternative arrives. For example, with three alternatives
                // where the second lacks a test, the error lands on the second when the third is
                // seen.
                if(lastAlternative != null && lastAlternative.getTypeAlternative().getCondition() == null)
                    lastAlternative.error("The test attribute is required on all alternatives except the last");
                lastAlternative = (XSDAlternative)child;
                break;

            case StandardNames.XS_ANNOTATION:
                break;

            case StandardNames.XS_COMPLEX_TYPE:
                if(isReference)
                    mutuallyExclusiveElementAndAttribute("complexType", "ref");
                if(foundTypeReference)
                    mutuallyExclusiveElementAndAttribute("complexType", "type");
                break;

            case StandardNames.XS_UNIQUE:
            case StandardNames.XS_KEY:
            case StandardNames.XS_KEYREF:
                if(isReference)
                    mutuallyExclusiveElementAndAttribute(childName, "ref");
                break;

            case StandardNames.XS_SIMPLE_TYPE:
                if(isReference)
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                if(foundTypeReference)
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                break;

            // Children not listed here are reported as not allowed. The state-table check reports
            // order errors separately.
            default:
                illegalElement(child);
                break;
            }
        }
    }

    /**
     * The state tables pair each term with a target state by index. Annotation moves to 1,
     * simpleType or complexType to 2, alternatives to 4, and identity constraints to 3. For
     * example, annotation, complexType, key, alternative fails at the alternative, because state 3
     * lists only key, keyref and unique.
     */
    private static final int state0terms[] = {
        StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_KEY, StandardNames.XS_COMPLEX_TYPE, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE
    };
    private static final int state0targets[] = {
        1, 2, 3, 2, 3, 3, 4
    };
    private static final int state1terms[] = {
        StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_KEY, StandardNames.XS_COMPLEX_TYPE, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE
    };
    private static final int state1targets[] = {
        2, 3, 2, 3, 3, 4
    };
    private static final int state2terms[] = {
        StandardNames.XS_KEY, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE
    };
    private static final int state2targets[] = {
        3, 3, 3, 4
    };
    private static final int state3terms[] = {
        StandardNames.XS_KEY, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE
    };
    private static final int state3targets[] = {
        3, 3, 3
    };
    private static final int state4terms[] = {
        StandardNames.XS_KEY, StandardNames.XS_KEYREF, StandardNames.XS_UNIQUE, StandardNames.XS_ALTERNATIVE
    };
    private static final int state4targets[] = {
        3, 3, 3, 4
    };
    private static final int stateTerms[][] = {
        state0terms, state1terms, state2terms, state3terms, state4terms
    };
    private static final int stateTargets[][] = {
        state0targets, state1targets, state2targets, state3targets, state4targets
    };

    /**
     * All five states are final, so any valid prefix is accepted, including no children at all.
     */
    protected boolean isFinalState(int state)
    {
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A reference has no declaration of its own to populate.
        if(isReference)
            return;
        TypeAlternative lastAlternative = null;
        // Holds the reference to an inline type, if there is one, so a default alternative built
        // below can share it.
        TypeReference ref = null;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while((child = iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch(childfp)
            {
            // Alternatives are added in document order, and lastAlternative ends up as the final
            // one.
            case StandardNames.XS_ALTERNATIVE:
                lastAlternative = ((XSDAlternative)child).getTypeAlternative();
                element.addTypeAlternative(lastAlternative);
                break;

            case StandardNames.XS_UNIQUE:
            case StandardNames.XS_KEY:
            case StandardNames.XS_KEYREF:
            {
                IdentityConstraintReference constraint = ((XSDIdentityConstraint)child).getIdentityConstraint();
                element.addIdentityConstraint(constraint);
                break;
            }

            case StandardNames.XS_COMPLEX_TYPE:
            {
                UserDefinedType schemaType = ((XSDComplexType)child).getComplexType();
                // An inline type is bound directly with setTarget, since it is not looked up by
                // name. It is also told which element declares it.
                ref = new TypeReference(schemaType.getFingerprint(), element.getConfiguration(), (XSDComplexType)child);
                ref.setTarget(schemaType);
                element.setTypeReference(ref);
                schemaType.setContainingDeclaration(elementNameCode, true);
                break;
            }

            case StandardNames.XS_SIMPLE_TYPE:
            {
                UserDefinedType schemaType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                ref = new TypeReference(schemaType.getFingerprint(), element.getConfiguration(), (XSDSimpleType)child);
                ref.setTarget(schemaType);
                element.setTypeReference(ref);
                schemaType.setContainingDeclaration(elementNameCode, true);
                ((UserSimpleType)schemaType).setContextComponent(element);
                break;
            }
            }
        }
        // When the most recent alternative has a test and a type is declared, a default
        // alternative using the declared type is constructed here and added to the element. It
        // shares the reference to an inline type, which is not yet found by its fingerprint.
        if(lastAlternative != null && lastAlternative.getCondition() != null && element.getTypeFingerprint() != -1)
        {
            // For example, if the last alternative has a test and the element has @type, a
            // test-free alternative carrying that type is appended. If the last alternative has no
            // test, it already serves as the default and nothing is added.
            EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
            lastAlternative = new TypeAlternative(config, null, null);
            lastAlternative.setTypeReference(ref != null ? ref : new TypeReference(element.getTypeFingerprint(), config, element));
            lastAlternative.setLocator(this);
            element.addTypeAlternative(lastAlternative);
                
        }
    }
}
