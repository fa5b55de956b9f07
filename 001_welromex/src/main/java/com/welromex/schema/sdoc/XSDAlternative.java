/*
 * Turns an xs:alternative element into a TypeAlternative that pairs an optional compiled XPath
 * test with a type. prepareAttributes creates the alternative: it resolves the XPath default
 * namespace, compiles the test with the schema's global parameters as variables, and records a
 * deferred reference for a type attribute. validate checks the children and rejects an inline type
 * combined with the type attribute. postValidate points the reference at an inline simple or
 * complex type child. prepareAttributes must run first, because the other methods use the
 * alternative it creates.
 */
package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

public class XSDAlternative extends AnnotationParent {

    private TypeAlternative alternative = null;
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // An explicit attribute overrides the schema-wide setting. ##defaultNamespace then maps to
        // the default namespace in scope here, ##targetNamespace to the schema's target namespace
        // and ##local to no namespace; any other value is kept as a URI.
        String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNamespace.equals("##defaultNamespace")) {
            defaultNamespace = getURIForPrefix("", true);
        } else if (defaultNamespace.equals("##targetNamespace")) {
            defaultNamespace = getXSDSchema().getTargetNamespace();
        } else if (defaultNamespace.equals("##local")) {
            defaultNamespace = "";
        }

        String xpath = atts.getValue("", "test");
        XPathExpression condition = null;
        Map<StructuredQName, XPathVariable> parameters = new HashMap<StructuredQName, XPathVariable>();
        if (xpath != null) {
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(defaultNamespace);
            env.setNamespaceResolver(makeNamespaceContext());
            env.setBaseURI(getBaseURI());
            // Each global parameter becomes a variable in the test's static context. Its select
            // expression must be a Literal, whose value serves as the default, and the variable is
            // also stored in parameters for the alternative.
            for (GlobalParam param : getXSDSchema().getGlobalParams()) {
                XPathVariable var = env.declareVariable(param.getVariableQName());
                GroundedValue defaultVal = ((Literal) param.getSelectExpression()).getValue();
                var.setDefaultValue(defaultVal);
                parameters.put(param.getVariableQName(), var);
            }
            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
            try {
                xpe.setStaticContext(env);
                condition = xpe.createExpression(xpath);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    condition = xpe.createExpression("false()");
                } catch (XPathException e) {
                    // ignore
                }
            }
        }
        EnterpriseConfiguration config = getSchema().getConfiguration();
        // Without a test attribute, both the condition and its text are null.
        alternative = new TypeAlternative(config, condition, xpath);
        alternative.setLocator(this);
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(defaultNamespace);
        alternative.setBaseURI(getBaseURI());
        alternative.setParameters(parameters);


        String attValue = atts.getValue("", "type");
        if (attValue != null) {
            try {
                int fp = getFingerprint(attValue, 0);
                // xs:anyAtomicType and xs:untyped are reported as unusable here, but the reference
                // is still recorded.
                if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                    error("Type " + attValue + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));  // deferred reference
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // In prepareAttributes only the type attribute sets a reference. So when validate runs
        // before postValidate, a non-null reference in the loop below means the attribute was
        // given alongside an inline type.
        checkContentModel(stateTerms, stateTargets, false);
        // Additional checks for types
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        while (true) {
            NodeInfo child = iter.next();
            if (child == null) break;
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
            }
        }



    }
    /**
     * Transition tables: row n of stateTerms lists the children allowed in state n, and the same
     * row of stateTargets gives the next state. Annotation then simpleType goes 0, 1, 2; state 2
     * has no entries, so nothing, not even an annotation, may follow an inline type.
     */
    private static final int[] state0terms = new int[] {
        StandardNames.XS_ANNOTATION,
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE
    };
    private static final int[] state0targets = new int[] { 1, 2, 2};

    private static final int[] state1terms = new int[] {
            StandardNames.XS_SIMPLE_TYPE,
            StandardNames.XS_COMPLEX_TYPE
    };
    private static final int[] state1targets = new int[] { 2, 2 };

    private static final int[] state2terms = new int[] {
    };
    private static final int[] state2targets = new int[] {};

    private static final int[][] stateTerms = new int[][] {
            state0terms, state1terms, state2terms
    };
    private static final int[][] stateTargets = new int[][] {
            state0targets, state1targets, state2targets
    };

    /**
     * Every state accepts, so an empty alternative, a lone annotation, or an optional annotation
     * plus one inline type is complete.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state==2;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ( (child = iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                    // setTarget resolves the reference at once, and the type is tied to the
                    // enclosing element's name; the parent must be an XSDElement for the cast to
                    // succeed.
                    UserDefinedType schemaType = ((XSDComplexType)child).getComplexType();
                    TypeReference ref = new TypeReference(
                            schemaType.getFingerprint(), config, (XSDComplexType)child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement)getParent()).getElementNameCode(), true);
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                      schemaType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    ref = new TypeReference(
                            schemaType.getFingerprint(), config, (XSDSimpleType)child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    schemaType.setContainingDeclaration(((XSDElement)getParent()).getElementNameCode(), true);
                    break;
            }
        }
    }

    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

}
