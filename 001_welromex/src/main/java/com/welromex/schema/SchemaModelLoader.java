package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SchemaElement;
import com.welromex.schema.sdoc.SelectionParser;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * A SchemaModelLoader reads a schema component model, as written by the {@link SchemaModelSerializer}
 * (a document whose root is an scm:schema element), and reconstructs the schema components it
 * describes as a {@link PreparedSchema}.
 * <p>Loading has two passes over the top-level elements. The first creates and names an object for
 * every component that has an id, so that references (which are by id) can be followed in any
 * order; the second sets the properties of each component. The components are then fixed up and
 * validated as the schema compiler does for components read from schema documents, which also
 * builds the finite state machines of the complex types (the serialized machines are not read).</p>
 * <p>The XPath expressions of assertions, type alternatives and preprocess facets are compiled again
 * from their text, in a static context made from the namespaces, default namespace and base URI
 * written with them.</p>
 */

public class SchemaModelLoader {

    /**
     * The namespace of the elements of the schema component model
     */

    public static final String NAMESPACE = "http://ns.welromex.com/schema-component-model";

    /**
     * Namespace for the names generated for anonymous types, so they cannot collide with the names
     * of declared types.
     */
    private static final String ANONYMOUS_TYPE_NAMESPACE = "http://ns.welromex.com/anonymous-type";

    private EnterpriseConfiguration config;
    private NamePool pool;
    private SchemaCompiler compiler;
    private PreparedSchema schema;
    private String systemId;
    /**
     * Numbers the anonymous types of this loader in the order they are created; see typeNameCode.
     */
    private int anonymousTypeCounter = 0;

    /**
     * The component model elements that have an id, indexed by id
     */
    private Map<String, NodeInfo> elementsById = new HashMap<String, NodeInfo>(200);

    /**
     * The components created for those elements, indexed by id
     */
    private Map<String, SchemaComponent> componentsById = new HashMap<String, SchemaComponent>(200);

    /**
     * The top-level components, registered in the schema, which take part in fixup and validation
     */
    private List<UserSchemaComponent> topLevel = new ArrayList<UserSchemaComponent>(100);

    /**
     * Create a loader
     * @param config the configuration in which the components are to be used
     */

    public SchemaModelLoader(EnterpriseConfiguration config) {
        this.config = config;
        this.pool = config.getNamePool();
    }

    /**
     * Load the schema components from a serialized schema component model
     * @param source the serialized model (an scm:schema document)
     * @return a PreparedSchema holding the components
     * @throws SchemaException if the source cannot be read, is not a schema component model, or
     * describes invalid components
     */

    public PreparedSchema load(Source source) throws SchemaException {
        DocumentInfo doc;
        try {
            doc = config.buildDocument(source);
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
        // Must be set before the first pass, because makeComponent copies it into each component.
        systemId = source.getSystemId();
        // firstChild skips non-element nodes, so this is the document element, or null if there is
        // none.
        NodeInfo root = firstChild(doc);
        if (root == null || !NAMESPACE.equals(root.getURI()) || !"schema".equals(root.getLocalPart())) {
            throw new SchemaException("The document is not a schema component model: the root element must be scm:schema");
        }

        compiler = new SchemaCompiler(config);
        String version = root.getAttributeValue("", "xsdVersion");
        // Any value other than "1.1", including an absent attribute, selects XSD 1.0.
        compiler.setLanguageVersion("1.1".equals(version) ? 11 : 10);
        schema = new PreparedSchema(config);
        compiler.setPreparedSchema(schema);

        // first pass: create and name a component for each element with an id

        AxisIterator iter = root.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            String id = child.getAttributeValue("", "id");
            // Elements without an id take part in neither pass; they are reached only as children
            // of elements that have one.
            if (id != null) {
                elementsById.put(id, child);
                // If an id is duplicated, the later element replaces the earlier one in both maps,
                // so the earlier component is never populated.
                componentsById.put(id, makeComponent(child));
            }
        }

        // second pass: fill in the properties of each component

        iter = root.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        while ((child = iter.next()) != null) {
            String id = child.getAttributeValue("", "id");
            if (id != null) {
                // Every id received a component in the first pass, so references in either
                // direction resolve here.
                populate(child, componentsById.get(id));
            }
        }

        // fix up and validate the components, as the schema compiler does for a schema document

        int errors = compiler.getErrorCount();
        boolean ok = true;
        for (UserSchemaComponent component : topLevel) {
            // Uses &= rather than && so that every component is fixed up and all errors are
            // reported, not just the first.
            ok &= component.fixup(compiler);
        }
        if (ok) {
            // Substitution groups are fixed up only after every top-level fixup has succeeded.
            for (UserSchemaComponent component : topLevel) {
                if (component instanceof ElementDecl) {
                    ((ElementDecl) component).fixupSubstitutionGroup(compiler);
                }
            }
            for (UserSchemaComponent component : topLevel) {
                ok &= component.validate(compiler);
            }
        }
        if (!ok || compiler.getErrorCount() > errors) {
            throw new SchemaException("The schema components in " + (systemId == null ? "the source" : systemId) + " are invalid");
        }
        // Runs only on a schema that passed validation, since the exception above has been thrown
        // otherwise.
        compiler.typeCheckIdentityConstraints();

        // the simple types built from the simple type definitions replace the definitions

        for (SchemaComponent component : componentsById.values()) {
            // A definition that produced no simple type is skipped.
            if (component instanceof SimpleTypeDefinition) {
                UserSimpleType st = ((SimpleTypeDefinition) component).getSimpleType();
                if (st != null) {
                    if (st.isAnonymousType()) {
                        schema.addAnonymousType(st);
                    } else {
                        schema.addType(st);
                    }
                }
            }
        }
        return schema;
    }

    /**
     * Create the (unpopulated) component for an element of the component model, giving it its name
     */

    private SchemaComponent makeComponent(NodeInfo element) throws SchemaException {
        String kind = element.getLocalPart();
        if (kind.equals("simpleType")) {
            SimpleTypeDefinition type = new SimpleTypeDefinition(config);
            type.setNameCode(typeNameCode(element));
            type.setSystemId(systemId);
            return type;
        } else if (kind.equals("complexType")) {
            // Wildcards and complex types have names derived from the element; a type with no name
            // attribute gets a generated one.
            UserComplexType type = new UserComplexType(config, null);
            type.setNameCode(typeNameCode(element));
            type.setSystemId(systemId);
            return type;
        } else if (kind.equals("element")) {
            // The global attribute counts only when it is exactly "true"; anything else, including
            // absence, gives a local declaration.
            ElementDecl decl = new ElementDecl(config, "true".equals(element.getAttributeValue("", "global")), null);
            decl.setNameCode(nameCode(element));
            decl.setSystemId(systemId);
            return decl;
        } else if (kind.equals("attribute")) {
            AttributeDecl decl = new AttributeDecl(config, "true".equals(element.getAttributeValue("", "global")));
            decl.setNameCode(nameCode(element));
            decl.setSystemId(systemId);
            return decl;
        } else if (kind.equals("modelGroupDefinition")) {
            ModelGroupDefinition group = new ModelGroupDefinition(config, null);
            group.setNameCode(nameCode(element));
            group.setSystemId(systemId);
            return group;
        } else if (kind.equals("attributeGroup")) {
            AttributeGroupDecl group = new AttributeGroupDecl(config);
            group.setNameCode(nameCode(element));
            group.setSystemId(systemId);
            return group;
        } else if (kind.equals("notation")) {
            Notation notation = new Notation(config, null);
            notation.setNameCode(nameCode(element));
            notation.setSystemId(systemId);
            return notation;
        } else if (kind.equals("wildcard")) {
            // Wildcards have no name and no system id.
            Wildcard wildcard = new Wildcard();
            wildcard.setConfiguration(config);
            return wildcard;
        } else if (kind.equals("key") || kind.equals("unique") || kind.equals("keyref")) {
            IdentityConstraint constraint;
            if (kind.equals("key")) {
                constraint = new Key();
            } else if (kind.equals("unique")) {
                constraint = new Unique();
            } else {
                // -1 is a placeholder. populateIdentityConstraint calls setTarget, which replaces
                // it with the fingerprint of the referenced key.
                constraint = new KeyRef(-1);
            }
            constraint.setConfiguration(config);
            constraint.setNameCode(nameCode(element));
            constraint.setSystemId(systemId);
            return constraint;
        } else {
            throw new SchemaException("Unknown component in schema component model: " + Err.wrap(kind, Err.ELEMENT));
        }
    }

    /**
     * Set the properties of a component from its element, and register the top-level components in
     * the schema
     */

    private void populate(NodeInfo element, SchemaComponent component) throws SchemaException {
        if (component instanceof SimpleTypeDefinition) {
            populateSimpleType(element, (SimpleTypeDefinition) component);
        } else if (component instanceof UserComplexType) {
            populateComplexType(element, (UserComplexType) component);
        } else if (component instanceof ElementDecl) {
            populateElement(element, (ElementDecl) component);
        } else if (component instanceof AttributeDecl) {
            populateAttribute(element, (AttributeDecl) component);
        } else if (component instanceof ModelGroupDefinition) {
            ModelGroupDefinition group = (ModelGroupDefinition) component;
            for (NodeInfo p : children(element)) {
                group.addParticle(makeParticle(p));
            }
            schema.addGroup(group);
            topLevel.add(group);
        } else if (component instanceof AttributeGroupDecl) {
            AttributeGroupDecl group = (AttributeGroupDecl) component;
            for (NodeInfo child : children(element)) {
                if (child.getLocalPart().equals("attributeUse")) {
                    AttributeUse use = makeAttributeUse(child);
                    use.setContainingAttributeGroupDecl(group);
                    group.addAttributeUse(use);
                } else if (child.getLocalPart().equals("attributeWildcard")) {
                    group.setAnyAttribute(new AttributeWildcard((Wildcard) lookup(child, "ref")));
                }
            }
            schema.addAttributeGroup(group);
            topLevel.add(group);
        } else if (component instanceof Notation) {
            Notation notation = (Notation) component;
            notation.setNotationPublicId(element.getAttributeValue("", "publicId"));
            notation.setNotationSystemId(element.getAttributeValue("", "systemId"));
            schema.addNotation(notation);
            topLevel.add(notation);
        } else if (component instanceof Wildcard) {
            populateWildcard(element, (Wildcard) component);
        } else if (component instanceof IdentityConstraint) {
            populateIdentityConstraint(element, (IdentityConstraint) component);
        }
    }

    private void populateSimpleType(NodeInfo element, SimpleTypeDefinition type) throws SchemaException {
        String variety = element.getAttributeValue("", "variety");
        String base = element.getAttributeValue("", "base");
        // A list or union type derived from xs:anySimpleType is derived by list or union; any other
        // simple type (including a list or union type with a list or union base) by restriction.
        boolean byListOrUnion = !"atomic".equals(variety) && "#anySimpleType".equals(base);
        if (byListOrUnion && "list".equals(variety)) {
            type.setDerivationMethodName("list");
            type.setItemTypeReference(typeReference(element.getAttributeValue("", "itemType")));
        } else if (byListOrUnion) {
            type.setDerivationMethodName("union");
            // memberTypes holds whitespace-separated type links, kept in their written order.
            StringTokenizer st = new StringTokenizer(element.getAttributeValue("", "memberTypes"));
            while (st.hasMoreTokens()) {
                type.addMemberType(typeReference(st.nextToken()));
            }
        } else {
            type.setDerivationMethodName("restriction");
            type.setBaseTypeReference(typeReference(base));
            NodeInfo baseElement = elementsById.get(base);
            // A simple type whose base is a complex type is treated as restricting that type's
            // simple content.
            if (baseElement != null && baseElement.getLocalPart().equals("complexType")) {
                type.setIsSimpleContent(true);
            }
        }
        type.setFinalProhibitions(parseDerivationSet(element.getAttributeValue("", "final")));

        for (NodeInfo f : children(element)) {
            String name = f.getLocalPart();
            Facet facet;
            if (name.equals("assert")) {
                // The facet element's first child element must be an scm:assertion; makeAssertion
                // rejects anything else.
                facet = new AssertionFacet(makeAssertion(firstChild(f)));
            } else if (name.equals("preprocess")) {
                List<NodeInfo> actions = children(f);
                // The first child is required; the second is optional and passed as null when
                // absent.
                facet = new PreprocessFacet(makeAssertion(actions.get(0)),
                        actions.size() > 1 ? makeAssertion(actions.get(1)) : null);
            } else {
                // Other facets are built by name from their value attribute. The facet element's
                // namespaces allow QName-valued facets to be resolved.
                facet = Facet.makeFacet(name, f.getAttributeValue("", "value"), config,
                        new InscopeNamespaceResolver(f), compiler);
            }
            if ("true".equals(f.getAttributeValue("", "fixed"))) {
                facet.setFixed(true);
            }
            String message = f.getAttributeValue("", "message");
            if (message != null) {
                facet.setMessage(message);
            }
            if (facet instanceof PatternFacet) {
                String flags = f.getAttributeValue("", "flags");
                if (flags != null) {
                    ((PatternFacet) facet).setFlags(flags);
                }
                // The serialized list holds the patterns of this type and of its base types: they
                // must all be satisfied, so they are not merged into one alternation.
                ((PatternFacet) facet).setDoNotMerge(true);
                ((PatternFacet) facet).compile(new ArrayList<String>());
            }
            type.addFacet(facet);
        }
        register(type);
    }

    private void populateComplexType(NodeInfo element, UserComplexType type) throws SchemaException {
        type.setBaseTypeReference(typeReference(element.getAttributeValue("", "base")));
        String derivation = element.getAttributeValue("", "derivationMethod");
        // An absent derivationMethod defaults to restriction, but setRestriction(true) is called
        // only when the attribute explicitly says "restriction".
        type.setDerivationMethodName(derivation == null ? "restriction" : derivation);
        if ("restriction".equals(derivation)) {
            type.setRestriction(true);
        }
        type.setAbstract("true".equals(element.getAttributeValue("", "abstract")));
        type.setFinalProhibitions(parseDerivationSet(element.getAttributeValue("", "final")));
        type.setBlock(parseDerivationSet(element.getAttributeValue("", "block")));
        String variety = element.getAttributeValue("", "variety");
        if ("empty".equals(variety)) {
            type.setVariety(ComplexType.VARIETY_EMPTY);
        } else if ("simple".equals(variety)) {
            type.setVariety(ComplexType.VARIETY_SIMPLE);
            type.setSimpleContentTypeReference(typeReference(element.getAttributeValue("", "simpleType")));
        } else if ("mixed".equals(variety)) {
            type.setVariety(ComplexType.VARIETY_MIXED);
        } else {
            // Any other value, including an absent variety, gives element-only content.
            type.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);
        }

        // The attribute uses written are those of the combined attribute group (including any
        // inherited by extension), so they become the combined group directly.
        type.setEmptyCombinedAttributeGroup();
        for (NodeInfo child : children(element)) {
            String name = child.getLocalPart();
            if (name.equals("openContent")) {
                type.setOpenContentWildcard((Wildcard) lookup(child, "wildcard"),
                        child.getAttributeValue("", "mode"), true);
            } else if (name.equals("attributeUse")) {
                type.addNonInheritedAttributeUse(makeAttributeUse(child));
            } else if (name.equals("attributeWildcard")) {
                type.setNonInheritedAnyAttribute(new AttributeWildcard((Wildcard) lookup(child, "ref")));
            } else if (name.equals("elementParticle") || name.equals("elementWildcard") ||
                    name.equals("modelGroupParticle")) {
                // A type has one particle; if several particle elements appear, the last one wins.
                type.setParticle(makeParticle(child));
            } else if (name.equals("assertion")) {
                type.addAssertion(makeAssertion(child));
            }
            // finiteStateMachine: the machine is rebuilt from the particle when the type is validated
        }
        register(type);
    }

    private void populateElement(NodeInfo element, ElementDecl decl) throws SchemaException {
        // Global declarations use their expanded name. Local declarations append "#" and their id,
        // so two local elements with the same name still get distinct ids, e.g. "{urn:a}item#e12".
        decl.setGeneratedId(pool.getClarkName(decl.getNameCode()) +
                (decl.isGlobal() ? "" : "#" + element.getAttributeValue("", "id")));
        decl.setTypeReference(typeReference(element.getAttributeValue("", "type")));
        String containing = element.getAttributeValue("", "containingComplexType");
        if (containing != null) {
            // lookup throws if the id does not name a component of the model.
            decl.setContainingComplexType((UserComplexType) lookup(element, "containingComplexType"));
        }
        String dflt = element.getAttributeValue("", "default");
        if (dflt != null) {
            decl.setDefaultValue(dflt);
        }
        decl.setNillable("true".equals(element.getAttributeValue("", "nillable")));
        decl.setAbstract("true".equals(element.getAttributeValue("", "abstract")));
        decl.setFinalProhibitions(parseDerivationSet(element.getAttributeValue("", "final")));
        decl.setBlock(parseDerivationSet(element.getAttributeValue("", "block")));
        decl.setNamespaceResolver(new InscopeNamespaceResolver(element));
        for (NodeInfo child : children(element)) {
            String name = child.getLocalPart();
            if (name.equals("substitutionGroupAffiliation")) {
                decl.addSubstitutionGroupHead(((ElementDecl) lookup(child, "ref")).getNameCode());
            } else if (name.equals("identityConstraint")) {
                IdentityConstraint ic = (IdentityConstraint) lookup(child, "ref");
                // The kind follows the class of the referenced constraint: Key, KeyRef, or
                // otherwise unique.
                int kind = (ic instanceof Key ? StandardNames.XS_KEY : ic instanceof KeyRef ? StandardNames.XS_KEYREF : StandardNames.XS_UNIQUE);
                IdentityConstraintReference ref = new IdentityConstraintReference(ic.getFingerprint(), kind, config, decl);
                // The target is set directly, so this reference never has to be resolved by name.
                ref.setTarget(ic);
                decl.addIdentityConstraint(ref);
            } else if (name.equals("fixed")) {
                decl.setFixedValue(typedValue(child));
            } else if (name.equals("alternativeType")) {
                String test = child.getAttributeValue("", "test");
                SchemaElement.XPathStaticContext env = makeStaticContext(child);
                TypeAlternative alternative = new TypeAlternative(config, compileExpression(env, test), test);
                alternative.setNamespaceContext(new InscopeNamespaceResolver(child));
                alternative.setDefaultElementNamespace(env.getDefaultElementNamespace());
                alternative.setBaseURI(child.getAttributeValue(NamespaceConstant.XML, "base"));
                alternative.setParameters(new HashMap<StructuredQName, XPathVariable>());
                alternative.setTypeReference(typeReference(child.getAttributeValue("", "type")));
                alternative.setSystemId(systemId);
                decl.addTypeAlternative(alternative);
            }
        }
        // Local declarations are not registered; they are reached through the particles and
        // attribute uses that refer to them.
        if (decl.isGlobal()) {
            schema.addElementDecl(decl);
            topLevel.add(decl);
        }
    }

    private void populateAttribute(NodeInfo element, AttributeDecl decl) throws SchemaException {
        decl.setTypeReference(typeReference(element.getAttributeValue("", "type")));
        decl.setInheritable("true".equals(element.getAttributeValue("", "inheritable")));
        if (element.getAttributeValue("", "containingComplexType") != null) {
            decl.setContainingComplexType((UserComplexType) lookup(element, "containingComplexType"));
        }
        String dflt = element.getAttributeValue("", "default");
        if (dflt != null) {
            decl.setDefaultValue(dflt);
        }
        decl.setNamespaceResolver(new InscopeNamespaceResolver(element));
        for (NodeInfo child : children(element)) {
            if (child.getLocalPart().equals("fixed")) {
                decl.setFixedValue(typedValue(child));
            }
        }
        if (decl.isGlobal()) {
            schema.addAttributeDecl(decl);
            topLevel.add(decl);
        }
    }

    private void populateWildcard(NodeInfo element, Wildcard wildcard) throws SchemaException {
        String pc = element.getAttributeValue("", "processContents");
        if (pc != null) {
            wildcard.setProcessContents(pc);
        }
        String constraint = element.getAttributeValue("", "constraint");
        String namespaces = element.getAttributeValue("", "namespaces");
        // "enumeration" starts from no namespaces allowed and then adds each listed one. "not"
        // disallows the listed ones. Any other value leaves the wildcard's defaults.
        if ("enumeration".equals(constraint)) {
            wildcard.setNoNamespacesAllowed();
            for (String ns : namespaceList(namespaces)) {
                wildcard.addAllowedNamespace(ns);
            }
        } else if ("not".equals(constraint)) {
            for (String ns : namespaceList(namespaces)) {
                wildcard.addDisallowedNamespace(ns);
            }
        }
        String notQName = element.getAttributeValue("", "notQName");
        if (notQName != null) {
            StringTokenizer st = new StringTokenizer(notQName);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.equals("##defined")) {
                    wildcard.setDisallowDefinedNames(true);
                } else if (token.equals("##definedSibling")) {
                    wildcard.setDisallowDefinedSiblings(true);
                } else {
                    String uri = "";
                    String local = token;
                    // Tokens use the "{uri}local" form, so "{urn:a}b" gives uri "urn:a" and local
                    // name "b". A token without a brace is in no namespace.
                    if (token.startsWith("{")) {
                        int close = token.indexOf('}');
                        uri = token.substring(1, close);
                        local = token.substring(close + 1);
                    }
                    // Only the fingerprint is kept, so the stored QName ignores prefixes.
                    wildcard.addDisallowedQName(pool.allocate("", uri, local) & NamePool.FP_MASK);
                }
            }
        }
    }

    private void populateIdentityConstraint(NodeInfo element, IdentityConstraint constraint) throws SchemaException {
        if (constraint instanceof KeyRef) {
            ((KeyRef) constraint).setTarget((IdentityConstraint) lookup(element, "key"));
        }
        for (NodeInfo child : children(element)) {
            String xpath = child.getAttributeValue("", "xpath");
            String defaultNamespace = child.getAttributeValue("", "defaultNamespace");
            NamespaceResolver resolver = new InscopeNamespaceResolver(child);
            // A fresh context for each selector or field, so its namespaces come from its own
            // element.
            IndependentContext env = new IndependentContext(config);
            env.setNamespaceResolver(resolver);
            if (defaultNamespace != null) {
                env.setDefaultElementNamespace(defaultNamespace);
            }
            boolean isField = child.getLocalPart().equals("field");
            Pattern selection;
            Expression exp;
            try {
                // The same text is parsed twice: as a pattern used for matching, and as an
                // expression that only fields keep.
                selection = new SelectionParser().parseSelector(xpath, env, isField);
                exp = new ExpressionParser().parse(xpath, 0, 0, 0, env);
            } catch (XPathException e) {
                throw new SchemaException("Invalid " + child.getLocalPart() + " in identity constraint " +
                        Err.wrap(constraint.getName()) + ": " + e.getMessage());
            }
            if (isField) {
                IdentityField field = new IdentityField(xpath);
                field.setSelection(selection);
                field.setEquivalentExpression(exp);
                field.setNamespaceContext(resolver);
                field.setXPathDefaultNamespace(defaultNamespace);
                field.setSystemId(systemId);
                constraint.addField(field);
            } else {
                IdentitySelector selector = new IdentitySelector(xpath);
                selector.setSelection(selection);
                selector.setNamespaceContext(resolver);
                selector.setXPathDefaultNamespace(defaultNamespace);
                selector.setSystemId(systemId);
                // A constraint has one selector; a later selector element replaces an earlier one.
                constraint.setSelector(selector);
            }
        }
        // Every identity constraint is registered at schema level, whichever element declares it.
        schema.addIdentityConstraint(constraint);
        topLevel.add(constraint);
    }

    /**
     * Make an assertion (of a complex type, or of an assertion or preprocess facet) from an
     * scm:assertion element. The value being tested is available as $value.
     */

    private Assertion makeAssertion(NodeInfo element) throws SchemaException {
        if (element == null || !element.getLocalPart().equals("assertion")) {
            throw new SchemaException("An scm:assertion element was expected in the schema component model");
        }
        String test = element.getAttributeValue("", "test");
        SchemaElement.XPathStaticContext env = makeStaticContext(element);
        // $value is declared before compiling so that the test expression can refer to it.
        XPathVariable valueVariable = env.declareVariable("", "value");
        Assertion assertion = new Assertion(config, compileExpression(env, test), valueVariable,
                new HashMap<StructuredQName, XPathVariable>(), test);
        assertion.setStaticContext(env);
        assertion.setSystemId(systemId);
        return assertion;
    }

    /**
     * Make the static context for an XPath expression of the model: the namespaces in scope on its
     * element, its default element namespace and its base URI
     */

    private SchemaElement.XPathStaticContext makeStaticContext(NodeInfo element) {
        SchemaElement.XPathStaticContext env = new SchemaElement.XPathStaticContext(config);
        env.setNamespaceResolver(new InscopeNamespaceResolver(element));
        String defaultNamespace = element.getAttributeValue("", "defaultNamespace");
        // An absent defaultNamespace means unprefixed element names are in no namespace.
        env.setDefaultElementNamespace(defaultNamespace == null ? "" : defaultNamespace);
        env.setBaseURI(element.getAttributeValue(NamespaceConstant.XML, "base"));
        return env;
    }

    private XPathExpression compileExpression(SchemaElement.XPathStaticContext env, String text) throws SchemaException {
        XPathEvaluator xpe = new XPathEvaluator(config);
        xpe.setStaticContext(env);
        try {
            return xpe.createExpression(text);
        } catch (XPathException e) {
            throw new SchemaException("Invalid XPath expression " + Err.wrap(text) + " in schema component model: " + e.getMessage());
        }
    }

    /**
     * Register a type in the schema: named types take part in fixup and validation themselves,
     * anonymous types through the components that use them
     */

    private void register(UserDefinedType type) {
        // Anonymous types are kept out of topLevel; they are fixed up and validated through the
        // components that use them.
        if (type.isAnonymousType()) {
            schema.addAnonymousType(type);
        } else {
            schema.addType(type);
            topLevel.add(type);
        }
    }

    /**
     * Make a particle from an elementParticle, elementWildcard or modelGroupParticle element
     */

    private Particle makeParticle(NodeInfo element) throws SchemaException {
        String kind = element.getLocalPart();
        Particle particle;
        if (kind.equals("elementParticle")) {
            ElementParticle p = new ElementParticle(config, null);
            p.setReference((ElementDecl) lookup(element, "ref"));
            particle = p;
        } else if (kind.equals("elementWildcard")) {
            ElementWildcard p = new ElementWildcard((Wildcard) lookup(element, "ref"));
            p.setConfiguration(config);
            particle = p;
        } else if (kind.equals("modelGroupParticle")) {
            ModelGroupParticle p = new ModelGroupParticle(config, null);
            if (element.getAttributeValue("", "ref") != null) {
                ModelGroupDefinition group = (ModelGroupDefinition) lookup(element, "ref");
                p.setNameCode(group.getNameCode());
                p.setTarget(group);
            } else {
                NodeInfo compositor = firstChild(element);
                if (compositor == null) {
                    throw new SchemaException("A modelGroupParticle must contain a model group or refer to one");
                }
                p.setTarget(makeModelGroup(compositor));
            }
            particle = p;
        } else {
            throw new SchemaException("Unknown particle in schema component model: " + Err.wrap(kind, Err.ELEMENT));
        }
        // minOccurs is a decimal integer; maxOccurs is either "unbounded" or a decimal integer.
        particle.setMinOccurs(Integer.parseInt(element.getAttributeValue("", "minOccurs")));
        String max = element.getAttributeValue("", "maxOccurs");
        particle.setMaxOccurs("unbounded".equals(max) ? Particle.UNBOUNDED : Integer.parseInt(max));
        return particle;
    }

    private ModelGroup makeModelGroup(NodeInfo element) throws SchemaException {
        String compositor = element.getLocalPart();
        ModelGroup group;
        if (compositor.equals("sequence")) {
            group = new SequenceModelGroup();
        } else if (compositor.equals("choice")) {
            group = new ChoiceModelGroup();
        } else if (compositor.equals("all")) {
            group = new AllModelGroup();
        } else {
            throw new SchemaException("Unknown compositor in schema component model: " + Err.wrap(compositor, Err.ELEMENT));
        }
        group.setConfiguration(config);
        group.setSystemId(systemId);
        for (NodeInfo p : children(element)) {
            group.addParticle(makeParticle(p));
        }
        return group;
    }

    private AttributeUse makeAttributeUse(NodeInfo element) throws SchemaException {
        AttributeDecl decl = (AttributeDecl) lookup(element, "ref");
        AttributeUse use = new AttributeUse(config);
        use.setNameCode(decl.getNameCode());
        use.setTarget(decl);
        // If both required and prohibited are "true", required takes precedence. If neither is,
        // the use keeps its default.
        if ("true".equals(element.getAttributeValue("", "required"))) {
            use.setUse(AttributeUse.REQUIRED);
        } else if ("true".equals(element.getAttributeValue("", "prohibited"))) {
            use.setUse(AttributeUse.PROHIBITED);
        }
        String inheritable = element.getAttributeValue("", "inheritable");
        if (inheritable != null) {
            // Stored as 1 or 0; an absent attribute leaves inheritability unset rather than false.
            use.setInheritable("true".equals(inheritable) ? 1 : 0);
        }
        String dflt = element.getAttributeValue("", "default");
        if (dflt != null) {
            use.setDefaultValue(dflt);
        }
        use.setNamespaceResolver(new InscopeNamespaceResolver(element));
        for (NodeInfo child : children(element)) {
            if (child.getLocalPart().equals("fixed")) {
                use.setFixedValue(typedValue(child));
            }
        }
        return use;
    }

    /**
     * Make a reference to a type from a type link: either "#" followed by the local name of a
     * built-in type, or the id of a type in the model
     */

    private TypeReference typeReference(String link) throws SchemaException {
        if (link == null) {
            throw new SchemaException("Missing type link in schema component model");
        }
        if (link.startsWith("#")) {
            // "#string" looks up the local name "string" in the XML Schema namespace.
            int fp = StandardNames.getFingerprint(NamespaceConstant.SCHEMA, link.substring(1));
            if (fp == -1 || BuiltInType.getSchemaType(fp) == null) {
                throw new SchemaException("Unknown built-in type " + Err.wrap(link.substring(1)));
            }
            return new TypeReference(fp, config, null);
        }
        SchemaComponent target = componentsById.get(link);
        // Both an unknown id and an id naming a non-type component end up here.
        if (!(target instanceof SchemaType)) {
            throw new SchemaException("The id " + Err.wrap(link) + " does not identify a type");
        }
        SchemaType type = (SchemaType) target;
        TypeReference ref = new TypeReference(type.getFingerprint(), config, null);
        // The target is set directly, so this reference never has to be resolved by name.
        ref.setTarget(type);
        return ref;
    }

    /**
     * Follow a reference by id held in an attribute
     */

    private SchemaComponent lookup(NodeInfo element, String attribute) throws SchemaException {
        String id = element.getAttributeValue("", attribute);
        // An absent attribute and an unknown id are both reported by the same error.
        SchemaComponent target = (id == null ? null : componentsById.get(id));
        if (target == null) {
            throw new SchemaException("The " + attribute + " attribute of " + element.getLocalPart() +
                    " does not identify a component of the schema component model");
        }
        return target;
    }

    /**
     * Read a typed value written as a sequence of scm:item elements, each with the name of its
     * primitive type and its string value
     */

    private AtomicSequence typedValue(NodeInfo element) throws SchemaException {
        List<AtomicValue> items = new ArrayList<AtomicValue>();
        for (NodeInfo item : children(element)) {
            String typeLink = item.getAttributeValue("", "type");
            String value = item.getAttributeValue("", "value");
            int fp = StandardNames.getFingerprint(NamespaceConstant.SCHEMA, typeLink.substring(1));
            SchemaType type = (fp == -1 ? null : BuiltInType.getSchemaType(fp));
            if (!(type instanceof AtomicType)) {
                throw new SchemaException("Unknown type of value: " + Err.wrap(typeLink));
            }
            String namespace = item.getAttributeValue("", "namespace");
            if (namespace != null) {
                // The prefix is the text before the first colon. "p:q" gives prefix "p" and local
                // "q"; "q" with no colon gives prefix "" and local "q", because colon+1 is 0.
                int colon = value.indexOf(':');
                String prefix = (colon < 0 ? "" : value.substring(0, colon));
                items.add(new QNameValue(prefix, namespace, value.substring(colon + 1)));
            } else {
                ConversionResult result =
                        config.getConversionRules().getStringConverter((AtomicType) type).convertString(value);
                if (result instanceof ValidationFailure) {
                    throw new SchemaException(((ValidationFailure) result).getMessage());
                }
                items.add((AtomicValue) result);
            }
        }
        // A single item is returned as itself. Zero or several items give an AtomicArray, which is
        // empty when there are no items.
        if (items.size() == 1) {
            return items.get(0);
        }
        return new AtomicArray(items.toArray(new AtomicValue[items.size()]));
    }

    private int nameCode(NodeInfo element) {
        String name = element.getAttributeValue("", "name");
        String ns = element.getAttributeValue("", "targetNamespace");
        // An absent targetNamespace means the name is in no namespace.
        return pool.allocate("", (ns == null ? "" : ns), name);
    }

    private int typeNameCode(NodeInfo element) {
        if (element.getAttributeValue("", "name") == null) {
            // Gives names such as "imported_3_" followed by this loader's hash code, so types
            // loaded by different loaders are unlikely to share a name.
            return pool.allocate("", ANONYMOUS_TYPE_NAMESPACE, "imported_" + (++anonymousTypeCounter) + "_" + hashCode());
        }
        return nameCode(element);
    }

    /**
     * Unknown tokens are ignored, and an absent value gives 0; "restriction extension" sets both
     * bits.
     */
    private static int parseDerivationSet(String value) {
        int result = 0;
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.equals("restriction")) {
                    result |= SchemaType.DERIVATION_RESTRICTION;
                } else if (token.equals("extension")) {
                    result |= SchemaType.DERIVATION_EXTENSION;
                } else if (token.equals("list")) {
                    result |= SchemaType.DERIVATION_LIST;
                } else if (token.equals("union")) {
                    result |= SchemaType.DERIVATION_UNION;
                } else if (token.equals("substitution")) {
                    result |= SchemaType.DERIVE_BY_SUBSTITUTION;
                }
            }
        }
        return result;
    }

    private static List<String> namespaceList(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // "##local" stands for no namespace and is stored as the empty string.
                list.add(token.equals("##local") ? "" : token);
            }
        }
        return list;
    }

    private static List<NodeInfo> children(NodeInfo element) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            list.add(child);
        }
        return list;
    }

    private static NodeInfo firstChild(NodeInfo node) {
        // Returns the first element child, or null if there is none.
        return node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
    }
}
