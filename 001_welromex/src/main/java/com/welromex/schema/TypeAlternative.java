package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import java.util.Map;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A TypeAlternative appears in an element definition, and represents
 * alternative type definitions that may be used for an element when it appears in a particular context
 * and satisfies a particular test.
 */

public class TypeAlternative extends SchemaStructure implements SchemaComponent {

    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private Map<StructuredQName, XPathVariable> declaredParams;
    private TypeReference typeReference;

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    /**
     * Get the condition expression
     *
     * @return the condition expression
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the raw text of the XPath expression used as a test
     *
     * @return the raw text of the expression
     */

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the default element namespace of the XPath expression
     *
     * @param namespace the default namespace (uri)
     */

    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    /**
     * Get the default element namespace of the XPath expression
     *
     * @return the default namespace (uri)
     */

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    /**
     * Set the namespace context of the expression: used to interpret prefixes in the expression
     *
     * @param resolver the namespace context
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    /**
     * Get the namespace context of the expression
     *
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the baseURI to be used for the expression
     *
     * @param baseURI the base URI
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the baseURI to be used for the XPath expression
     *
     * @return the base URI
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set the reference to the type definition attached to this alternative
     *
     * @param type the type definition or reference to it
     */

    public void setTypeReference(TypeReference type) {
        this.typeReference = type;
    }

    /**
     * Get the reference to the type definition attached to this alternative
     *
     * @return the type reference
     */

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Set the variables declared outside the XPath expression for any external parameters
     *
     * @param parameters the external parameters
     */

    public void setParameters(Map<StructuredQName, XPathVariable> parameters) {
        declaredParams = parameters;
    }

    /**
     * Get the variables declared outside the XPath expression for any external parameters
     *
     * @return the external parameters
     */

    public Map<StructuredQName, XPathVariable> getParameters() {
        return declaredParams;
    }

    /**
     * Get the type associated with this alternative
     * @return the type
     */

    public SchemaType getSchemaType() {
        // Throws if the reference is still unresolved; getTarget may replace the stored target
        // with the resolved simple type.
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * Fixup a TypeAlternative
     * @param compiler the schema compiler, used for diagnostics
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A null result means the reference could not be resolved; the fixup status is then set to
        // 4 and fixup fails.
        SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
        if (type == null) {
            setFixupStatus(4);
            return false;
        } else {
            // Built-in types need no fixup; user components are fixed up in turn, and their result
            // decides the outcome.
            return !(type instanceof UserSchemaComponent) || ((UserSchemaComponent) type).fixup(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternativeType");
        serializer.emitNamespaceContext(getNamespaceContext());
        // When there is no test text, the alternative is written with the test "true()", so it
        // always matches.
        serializer.emitAttribute("test", (conditionText == null ? "true()" : conditionText));
        // Linking a user type through getTypeLink also queues that type to be serialized.
        serializer.emitAttribute("type", serializer.getTypeLink((SchemaType)typeReference.getTarget()));
        serializer.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        // Goes through emitAttribute's special case, which puts this attribute in the XML
        // namespace.
        serializer.emitAttribute("xml:base", getBaseURI());
        serializer.endElement();
    }

    public FunctionItem getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Type Alternative");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(TypeAlternative.this);
                } else if (key.equals("test")) {
                    return makeXPathExpressionPropertyRecord(conditionText, namespaceContext, baseURI);
                } else if (key.equals("type definition")) {
                    // Properties are resolved when they are requested, so an unresolved type
                    // reference fails at that point, not when the function is built.
                    return UserSchemaComponent.componentAsFunction(getTypeReference().getTarget());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
