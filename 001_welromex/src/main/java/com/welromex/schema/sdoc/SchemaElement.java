package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SavedNamespaceContext;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.DedicatedStaticContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An element in a schema document. This is the superclass of every XSD* element class: it offers
 * the checking of attributes and of the order of children, the reporting of errors against the
 * location of the element, the resolution of QNames written in the schema document, and access to
 * the containing xs:schema element, its PreparedSchema and the SchemaCompiler.
 * <p/>
 * A schema document is processed in two passes over the tree: {@link #processAllAttributes} calls
 * {@link #prepareAttributes} on every element in document order (parents before children), then
 * {@link #validateSubtree} calls {@link #validate} on each element before its children and
 * {@link #postValidate} after them.
 */

public abstract class SchemaElement extends ElementImpl {

    private SchemaNodeFactory nodeFactory;

    /**
     * Numbers the anonymous types of every schema document read, so their names never clash
     */
    private static final AtomicInteger anonymousTypeCounter = new AtomicInteger(0);

    /**
     * The static context used for XPath expressions that appear in a schema document (assertions,
     * type alternatives, identity constraints, saxon:param and saxon:preprocess). It is a container
     * in its own right, with its own Executable, so expressions compiled in it can be evaluated
     * without any stylesheet or query around them.
     */

    public static class XPathStaticContext extends DedicatedStaticContext {

        public XPathStaticContext(Configuration config) {
            super(config);
            // The context gets its own Executable so that expressions compiled here do not depend
            // on any stylesheet or query.
            setExecutable(new Executable(config));
            // Typed values (an xs:int attribute in an assertion, say) are compared as typed only in
            // a schema-aware context, which the engine allows only where schema processing is licensed.
            setSchemaAware(config.isLicensedFeature(Configuration.LicenseFeature.SCHEMA_VALIDATION));
        }
    }

    /**
     * Set the node factory that built this element (it holds the id table, the pipeline and the
     * compiler)
     * @param factory the SchemaNodeFactory
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        nodeFactory = factory;
    }

    /**
     * Get the node factory that built this element
     * @return the SchemaNodeFactory
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return nodeFactory;
    }

    /**
     * Get the xs:schema element at the top of the schema document containing this element
     * @return the XSDSchema element, or null if the element is not within one
     */

    public XSDSchema getXSDSchema() {
        NodeInfo n = this;
        // Walk up through the ancestors until the xs:schema element is reached. This yields null
        // if the element is not inside one.
        while (n != null && !(n instanceof XSDSchema)) {
            n = n.getParent();
        }
        return (XSDSchema) n;
    }

    /**
     * Get the schema (set of components) being built from the containing schema document
     * @return the PreparedSchema of the containing xs:schema element
     */

    public SingleNamespaceSchema getSchema() {
        return getXSDSchema().getSchema();
    }

    /**
     * Get the SchemaCompiler that is processing this schema document
     * @return the SchemaCompiler
     */

    protected SchemaCompiler getCompiler() {
        // The node factory's compiler takes precedence. The xs:schema element's compiler is used
        // only when no factory has been set.
        if (nodeFactory != null) {
            return nodeFactory.getSchemaCompiler();
        }
        return getXSDSchema().getSchemaCompiler();
    }

    /**
     * Ask whether this element declares a global component: that is, whether its parent is the
     * xs:schema element, or an xs:redefine or xs:override element
     * @return true for a top-level element
     */

    public boolean isTopLevel() {
        NodeInfo parent = getParent();
        return parent instanceof XSDSchema || parent instanceof XSDRedefine || parent instanceof XSDOverride;
    }

    /**
     * Process the attributes of this element and of all its descendants, parents before children.
     * @throws SchemaException if an error is found that stops processing
     */

    public void processAllAttributes() throws SchemaException {
        // The element's own attributes are prepared before its children's, so a child can rely on
        // its parent's component already being built.
        prepareAttributes();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // Only SchemaElement children have attributes to prepare, so other element nodes are
            // skipped, together with their descendants.
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).processAllAttributes();
            }
        }
    }

    /**
     * Check the attributes of this element and build the schema component it describes
     * @throws SchemaException if an error is found that stops processing
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check this element, then (recursively) its children, then finish this element's component
     * once its children are finished.
     * @param compiler the SchemaCompiler
     * @throws SchemaException if an error is found that stops processing
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // The element is validated before its children, and postValidate runs only after every
        // child subtree is finished, so it can use the children's results.
        validate(compiler);
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
        postValidate(compiler);
    }

    /**
     * Check the content of this element. The default checks nothing.
     * @param compiler the SchemaCompiler
     * @throws SchemaException if an error is found that stops processing
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Finish the component built from this element, once all its children have been validated.
     * The default does nothing.
     * @param compiler the SchemaCompiler
     * @throws SchemaException if an error is found that stops processing
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
    }

    // ------------------------------------------------------------------------------------------
    // Checking of attributes
    // ------------------------------------------------------------------------------------------

    /**
     * Check that every attribute in no namespace is one of those permitted. Attributes in other
     * namespaces are allowed, except attributes in the XML Schema namespace itself.
     * @param atts the attributes of the element
     * @param allowed the local names of the permitted no-namespace attributes
     * @throws SchemaException if the error listener rejects an error
     */

    protected void allowAttributes(AttributeCollection atts, String[] allowed) throws SchemaException {
        for (int i = 0; i < atts.getLength(); i++) {
            String uri = atts.getURI(i);
            String local = atts.getLocalName(i);
            // An empty URI means the attribute is in no namespace. Attributes in foreign
            // namespaces are let through without any check.
            if (uri.length() == 0) {
                boolean found = false;
                for (String a : allowed) {
                    if (a.equals(local)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    error("Attribute " + Err.wrap(local, Err.ATTRIBUTE) + " is not allowed on " + getDisplayName());
                }
            } else if (uri.equals(NamespaceConstant.SCHEMA)) {
                error("Attribute " + Err.wrap(atts.getQName(i), Err.ATTRIBUTE) +
                        " in the XML Schema namespace is not allowed on " + getDisplayName());
            }
        }
    }

    /**
     * Report an error if a no-namespace attribute is absent
     * @param atts the attributes of the element
     * @param name the local name of the required attribute
     * @throws SchemaException if the error listener rejects the error
     */

    protected void requireAttribute(AttributeCollection atts, String name) throws SchemaException {
        // Only the no-namespace form of the attribute counts. An attribute with the same local
        // name in another namespace does not satisfy the requirement.
        if (atts.getValue("", name) == null) {
            missingAttribute(name);
        }
    }

    protected void missingAttribute(String name) throws SchemaException {
        error("Attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is required on " + getDisplayName());
    }

    protected void invalidAttributeValue(String name, String value, String reason) throws SchemaException {
        error("Invalid value for attribute " + Err.wrap(name, Err.ATTRIBUTE) + ": " + Err.wrap(value, Err.VALUE) +
                (reason == null ? "" : ". " + reason));
    }

    /**
     * Report an error if both the named attributes are present
     * @param att1 the first attribute
     * @param att2 the second attribute
     * @throws SchemaException if the error listener rejects the error
     */

    protected void checkMutuallyExclusiveAttributes(String att1, String att2) throws SchemaException {
        if (getAttributeValue("", att1) != null && getAttributeValue("", att2) != null) {
            mutuallyExclusiveAttributes(att1, att2);
        }
    }

    protected void mutuallyExclusiveAttributes(String att1, String att2) throws SchemaException {
        error("The attributes " + Err.wrap(att1, Err.ATTRIBUTE) + " and " + Err.wrap(att2, Err.ATTRIBUTE) +
                " are mutually exclusive on " + getDisplayName());
    }

    protected void mutuallyExclusiveElementAndAttribute(String element, String attribute) throws SchemaException {
        error("The <" + element + "> child and the " + Err.wrap(attribute, Err.ATTRIBUTE) +
                " attribute are mutually exclusive on " + getDisplayName());
    }

    protected void mutuallyExclusive(String first, String second) throws SchemaException {
        error("The " + first + " and " + second + " elements are mutually exclusive within " + getDisplayName());
    }

    /**
     * Parse a boolean attribute (true, false, 1 or 0, with optional surrounding whitespace)
     * @param name the attribute name, for messages
     * @param value the attribute value
     * @return the value; false after reporting an invalid value
     * @throws SchemaException if the error listener rejects the error
     */

    protected boolean parseBooleanAttribute(String name, String value) throws SchemaException {
        String v = Whitespace.trim(value);
        // The comparison is case-sensitive, so "TRUE" is rejected as invalid.
        if ("true".equals(v) || "1".equals(v)) {
            return true;
        } else if ("false".equals(v) || "0".equals(v)) {
            return false;
        }
        // After the error is reported, false is returned so that processing can continue.
        invalidAttributeValue(name, value, "Must be true or false");
        return false;
    }

    /**
     * Parse the value of a final, block, finalDefault or blockDefault attribute
     * @param name the attribute name, for messages
     * @param value the attribute value: #all, or a list of the keywords restriction, extension,
     * substitution, list and union
     * @param allowed the derivations (SchemaType.DERIVATION_* and DERIVE_BY_SUBSTITUTION bits) that
     * may be named in this attribute
     * @return the bits of the derivations named; #all gives every allowed bit
     * @throws SchemaException if the error listener rejects an error
     */

    protected int parseFinalOrBlock(String name, String value, int allowed) throws SchemaException {
        String v = Whitespace.trim(value);
        // #all is accepted only when it is the whole value. Inside a list it reaches the loop
        // below and is reported.
        if (v.equals("#all")) {
            return allowed;
        }
        int result = 0;
        // The value is split on XML whitespace. An empty value gives 0, meaning no derivations.
        StringTokenizer st = new StringTokenizer(v, " \t\r\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int bit;
            if (token.equals("restriction")) {
                bit = SchemaType.DERIVATION_RESTRICTION;
            } else if (token.equals("extension")) {
                bit = SchemaType.DERIVATION_EXTENSION;
            } else if (token.equals("list")) {
                bit = SchemaType.DERIVATION_LIST;
            } else if (token.equals("union")) {
                bit = SchemaType.DERIVATION_UNION;
            } else if (token.equals("substitution")) {
                bit = SchemaType.DERIVE_BY_SUBSTITUTION;
            } else {
                bit = 0;
            }
            // Unknown keywords (bit 0) and keywords not allowed on this attribute are both
            // reported and skipped. For example, "restriction #all" reports #all and returns only
            // the restriction bit.
            if (bit == 0 || (bit & allowed) == 0) {
                invalidAttributeValue(name, value, token.equals("#all") ?
                        "#all cannot be combined with other values" :
                        Err.wrap(token, Err.VALUE) + " is not permitted here");
            } else {
                // Bits are OR-ed together, so a repeated keyword has no further effect.
                result |= bit;
            }
        }
        return result;
    }

    /**
     * Process a minOccurs attribute
     * @param value the attribute value: a non-negative integer
     * @return the value; 1 after reporting an invalid value
     * @throws SchemaException if the error listener rejects the error
     */

    protected int processMinOccurs(String value) throws SchemaException {
        int n = parseOccurrence(value);
        if (n < 0) {
            invalidAttributeValue("minOccurs", value, "Must be a non-negative integer");
            // A value of 1 is substituted after the error so that compilation can go on.
            return 1;
        }
        return n;
    }

    /**
     * Process a maxOccurs attribute
     * @param value the attribute value: a non-negative integer, or "unbounded"
     * @return the value, or -1 for unbounded; 1 after reporting an invalid value
     * @throws SchemaException if the error listener rejects the error
     */

    protected int processMaxOccurs(String value) throws SchemaException {
        if ("unbounded".equals(Whitespace.trim(value))) {
            // -1 is the sentinel for unbounded, and callers must test for it before using the
            // value as a limit.
            return -1;
        }
        int n = parseOccurrence(value);
        if (n < 0) {
            invalidAttributeValue("maxOccurs", value, "Must be a non-negative integer or 'unbounded'");
            return 1;
        }
        return n;
    }

    /**
     * Parse a non-negative integer. Values beyond the range of int are taken as Integer.MAX_VALUE
     * @return the value, or -1 if the value is not a non-negative integer
     */

    private static int parseOccurrence(String value) {
        String v = Whitespace.trim(value);
        // A single leading plus sign is allowed, as in the lexical form of xs:nonNegativeInteger.
        if (v.startsWith("+")) {
            v = v.substring(1);
        }
        // An empty value, or a bare "+", is invalid.
        if (v.length() == 0) {
            return -1;
        }
        for (int i = 0; i < v.length(); i++) {
            // Only digits are accepted, so a minus sign is rejected and the result is never
            // negative unless it is the -1 for an invalid value.
            if (v.charAt(i) < '0' || v.charAt(i) > '9') {
                return -1;
            }
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // Since every character is a digit, only overflow can reach this point. For example,
            // "99999999999" gives Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Register the value of the id attribute, if present, reporting one that is invalid or used
     * twice in the schema document
     * @throws SchemaException if the error listener rejects the error
     */

    protected void processId() throws SchemaException {
        String id = getAttributeValue("", "id");
        // The id is trimmed before registration. Without a node factory there is no id table, so
        // the id is not checked at all.
        if (id != null && nodeFactory != null) {
            SchemaException err = nodeFactory.registerId(Whitespace.trim(id), this);
            if (err != null) {
                error(err);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Names
    // ------------------------------------------------------------------------------------------

    /**
     * Get the name code for a name written in the schema document
     * @param lexicalName the name as written
     * @param usage 0 for a reference to a component (a lexical QName whose prefix, or the default
     * namespace if unprefixed, gives the namespace); 1 for the name of a component declared in the
     * target namespace (an NCName; a local element or attribute may give its own targetNamespace);
     * 2 for the name of a local component in no namespace (an NCName)
     * @return the name code allocated in the name pool
     * @throws SchemaException if the name is not lexically valid or its prefix is undeclared
     */

    public int getNameCode(String lexicalName, int usage) throws SchemaException {
        String name = Whitespace.trim(lexicalName);
        NameChecker checker = getConfiguration().getNameChecker();
        if (usage == 0) {
            String[] parts;
            try {
                parts = checker.getQNameParts(name);
            } catch (QNameException e) {
                throw new SchemaException("Invalid QName " + Err.wrap(name) + ": " + e.getMessage(), this);
            }
            // An unprefixed reference takes the default namespace. A null result means the prefix
            // is not declared.
            String uri = getURIForPrefix(parts[0], true);
            if (uri == null) {
                throw new SchemaException("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared", this);
            }
            // In a chameleon document, an unprefixed reference with no default namespace is put in
            // the namespace of the schema that includes the document.
            if (uri.length() == 0 && parts[0].length() == 0) {
                // an unqualified reference in a chameleon document refers to the adopted namespace
                XSDSchema schema = getXSDSchema();
                if (schema != null && schema.isChameleon()) {
                    uri = schema.getTargetNamespace();
                }
            }
            return getNamePool().allocate(parts[0], uri, parts[1]);
        } else {
            if (!checker.isValidNCName(name)) {
                throw new SchemaException("Invalid name " + Err.wrap(name) + ": must be a valid NCName", this);
            }
            String uri = "";
            if (usage == 1) {
                // A top-level declaration always uses the schema's target namespace. Only a local
                // declaration may override it with its own targetNamespace attribute.
                String local = isTopLevel() ? null : getAttributeValue("", "targetNamespace");
                uri = (local != null ? Whitespace.trim(local) : getXSDSchema().getTargetNamespace());
            }
            String prefix = "";
            if (uri.length() != 0) {
                // Any in-scope prefix bound to the URI is used. When there is none the prefix is
                // empty, but the name code still carries the URI.
                prefix = getPrefixForURI(uri);
                if (prefix == null) {
                    prefix = "";
                }
            }
            return getNamePool().allocate(prefix, uri, name);
        }
    }

    /**
     * Get the fingerprint for a name written in the schema document: see {@link #getNameCode}
     * @param lexicalName the name as written
     * @param usage as for getNameCode
     * @return the fingerprint
     * @throws SchemaException if the name is not valid
     */

    public int getFingerprint(String lexicalName, int usage) throws SchemaException {
        // The mask removes the prefix from the name code, so names that differ only in their
        // prefix share a fingerprint.
        return getNameCode(lexicalName, usage) & NamePool.FP_MASK;
    }

    /**
     * Allocate a name code for an anonymous type. The name is in the anonymous-type namespace and
     * is unique within the name pool.
     * @return the name code
     */

    protected int allocateAnonymousTypeCode() {
        // The names run anon_1, anon_2 and so on across every schema document read, so an
        // anonymous type from one document never takes the name of another.
        String local = "anon_" + anonymousTypeCounter.incrementAndGet();
        return getNamePool().allocate("", "http://ns.welromex.com/anonymous-type", local);
    }

    /**
     * Check a built-in type used as the type of an element or attribute, or as a base type. The
     * XPath-only types xs:untyped, xs:untypedAtomic, xs:anyAtomicType and xs:numeric are not
     * allowed; xs:yearMonthDuration and xs:dayTimeDuration are accepted in XSD 1.0 with a warning.
     * @param fingerprint the fingerprint of the type name
     * @param name the type name as written
     * @param role the role of the type, for messages, for example "an element type"
     * @throws SchemaException if the error listener rejects the error
     */

    protected void checkPermittedType(int fingerprint, String name, String role) throws SchemaException {
        switch (fingerprint) {
            case StandardNames.XS_UNTYPED:   // xs:untyped
            case StandardNames.XS_UNTYPED_ATOMIC:   // xs:untypedAtomic
            case StandardNames.XS_ANY_ATOMIC_TYPE:   // xs:anyAtomicType
            case StandardNames.XS_NUMERIC:   // xs:numeric
                error("Type " + name + " cannot be used as " + role);
                break;
            case StandardNames.XS_YEAR_MONTH_DURATION:   // xs:yearMonthDuration
            case StandardNames.XS_DAY_TIME_DURATION:   // xs:dayTimeDuration
                // A language version of 10 means XSD 1.0. Under XSD 1.1 these two types are
                // accepted without any warning.
                if (getCompiler().getLanguageVersion() == 10) {
                    warning("Type " + name + " is recognized by Saxon but is not interoperable");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Check a local element or attribute declaration whose targetNamespace differs from that of the
     * schema document: in XSD 1.1 it must appear within the restriction of a complex type whose
     * base is not xs:anyType.
     * @param kind "element" or "attribute"
     * @throws SchemaException if the error listener rejects the error
     */

    protected void checkLocalTargetNamespace(String kind) throws SchemaException {
        NodeInfo anc = getParent();
        // Find the nearest complex-content restriction among the ancestors. Anything less nested
        // is not searched.
        while (anc != null && !(anc instanceof XSDComplexContentRestriction)) {
            anc = anc.getParent();
        }
        if (anc == null) {
            error("A local " + kind + " declaration whose targetNamespace differs from that of the schema " +
                    "must appear within the restriction of a complex type");
            return;
        }
        String base = anc.getAttributeValue("", "base");
        if (base != null) {
            try {
                // The base is resolved against the namespaces of the restriction element, because
                // that is where the attribute is written.
                if (((SchemaElement) anc).getFingerprint(base, 0) == StandardNames.XS_ANY_TYPE) {
                    error("A local " + kind + " declaration whose targetNamespace differs from that of the schema " +
                            "must not appear within a restriction of xs:anyType");
                }
            } catch (SchemaException e) {
                // reported on the restriction element itself
            }
        }
    }

    /**
     * Make a namespace resolver holding the in-scope namespaces of this element, independent of
     * the schema document tree
     * @return the namespace resolver
     */

    public NamespaceResolver makeNamespaceContext() {
        return new SavedNamespaceContext(this);
    }

    // ------------------------------------------------------------------------------------------
    // Wildcards
    // ------------------------------------------------------------------------------------------

    /**
     * Process a namespace attribute of xs:any or xs:anyAttribute
     * @param value ##any, ##other, or a list of URIs, ##targetNamespace and ##local
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener rejects an error
     */

    protected void processAllowedNamespaces(String value, Wildcard wildcard) throws SchemaException {
        String v = Whitespace.trim(value);
        String targetNamespace = getXSDSchema().getTargetNamespace();
        // ##any leaves the wildcard unchanged.
        if (v.equals("##any")) {
            return;
        }
        if (v.equals("##other")) {
            // ##other excludes both the target namespace and the absence of a namespace.
            wildcard.addDisallowedNamespace(targetNamespace);
            wildcard.addDisallowedNamespace("");
            return;
        }
        // In the list form, every namespace is disallowed first, and then each listed namespace is
        // added back.
        wildcard.setNoNamespacesAllowed();
        StringTokenizer st = new StringTokenizer(v, " \t\r\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("##targetNamespace")) {
                wildcard.addAllowedNamespace(targetNamespace);
            } else if (token.equals("##local")) {
                wildcard.addAllowedNamespace("");
            } else if (token.equals("##any") || token.equals("##other") || token.startsWith("##")) {
                invalidAttributeValue("namespace", value, Err.wrap(token) + " is not allowed in a list");
            } else {
                // Any other token is taken as a namespace URI as written, without further
                // checking.
                wildcard.addAllowedNamespace(token);
            }
        }
    }

    /**
     * Process a notNamespace attribute of xs:any or xs:anyAttribute (XSD 1.1)
     * @param value a list of URIs, ##targetNamespace and ##local
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener rejects an error
     */

    protected void processDisallowedNamespaces(String value, Wildcard wildcard) throws SchemaException {
        StringTokenizer st = new StringTokenizer(value, " \t\r\n");
        // An empty list is reported, and the wildcard is left with no namespaces disallowed.
        if (!st.hasMoreTokens()) {
            invalidAttributeValue("notNamespace", value, "The list must not be empty");
        }
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("##targetNamespace")) {
                wildcard.addDisallowedNamespace(getXSDSchema().getTargetNamespace());
            } else if (token.equals("##local")) {
                wildcard.addDisallowedNamespace("");
            } else if (token.startsWith("##")) {
                invalidAttributeValue("notNamespace", value, Err.wrap(token) + " is not allowed");
            } else {
                wildcard.addDisallowedNamespace(token);
            }
        }
    }

    /**
     * Process a notQName attribute of xs:any or xs:anyAttribute (XSD 1.1)
     * @param value a list of QNames, ##defined and (for elements) ##definedSibling
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener rejects an error
     */

    protected void processDisallowedQNames(String value, Wildcard wildcard) throws SchemaException {
        StringTokenizer st = new StringTokenizer(value, " \t\r\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("##defined")) {
                wildcard.setDisallowDefinedNames(true);
            } else if (token.equals("##definedSibling")) {
                if (this instanceof XSDAnyAttribute) {
                    invalidAttributeValue("notQName", value, "##definedSibling is not allowed on xs:anyAttribute");
                } else {
                    // ##definedSibling is only recorded here. Which names it excludes depends on
                    // the siblings of the wildcard.
                    wildcard.setDisallowDefinedSiblings(true);
                }
            } else {
                try {
                    wildcard.addDisallowedQName(getFingerprint(token, 0));
                } catch (SchemaException e) {
                    // A QName that cannot be resolved is reported and skipped, and the remaining
                    // tokens are still processed.
                    error(e.getMessage());
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Checking of children
    // ------------------------------------------------------------------------------------------

    /**
     * Check the sequence of element children against a finite state machine. State 0 is the start;
     * in state s, a child whose fingerprint is stateTerms[s][i] moves to state stateTargets[s][i].
     * At the end the state must be one for which {@link #isFinalState} is true.
     * @param stateTerms for each state, the fingerprints of the children permitted in that state
     * @param stateTargets for each state, the states entered on those children
     * @param skipForeignElements true if children outside the XML Schema namespace are ignored;
     * false if they are reported as errors
     * @throws SchemaException if the error listener rejects an error
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets, boolean skipForeignElements)
            throws SchemaException {
        // State 0 is the start. stateTerms[s] and stateTargets[s] are parallel arrays and must
        // have the same length.
        int state = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // When skipping is on, elements outside the XML Schema namespace do not move the
            // automaton at all.
            if (skipForeignElements && !NamespaceConstant.SCHEMA.equals(child.getURI())) {
                continue;
            }
            int fp = child.getFingerprint();
            int[] terms = stateTerms[state];
            int next = -1;
            for (int i = 0; i < terms.length; i++) {
                if (terms[i] == fp) {
                    next = stateTargets[state][i];
                    break;
                }
            }
            if (next < 0) {
                // A child that appears somewhere in the table is reported as misplaced, while one
                // that appears nowhere is reported as not allowed.
                boolean known = false;
                for (int[] t : stateTerms) {
                    for (int f : t) {
                        if (f == fp) {
                            known = true;
                        }
                    }
                }
                if (known) {
                    error("Element " + child.getDisplayName() + " is not allowed at this position within " +
                            getDisplayName());
                } else {
                    illegalElement(child);
                }
                // Checking stops at the first child that is rejected, so no error for incomplete
                // content follows it.
                return;
            }
            state = next;
        }
        if (!isFinalState(state)) {
            error("The content of " + getDisplayName() + " is incomplete");
        }
    }

    /**
     * Ask whether a state of the automaton used by {@link #checkContentModel} may end the content
     * @param state the state number
     * @return true if the children may end in this state. The default is true for every state.
     */

    protected boolean isFinalState(int state) {
        // Subclasses whose content has required children override this method to reject the states
        // in which the content is unfinished.
        return true;
    }

    /**
     * Check that the only element child, if any, is a single xs:annotation
     * @throws SchemaException if the error listener rejects an error
     */

    protected void checkOnlyChildIsAnnotation() throws SchemaException {
        boolean foundAnnotation = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                if (foundAnnotation) {
                    // Every xs:annotation after the first is reported separately.
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
    }

    protected void illegalElement(NodeInfo child) throws SchemaException {
        if (child.getNodeKind() == Type.TEXT) {
            error("Text content is not allowed within " + getDisplayName());
        } else if (child instanceof UnknownElement && NamespaceConstant.SCHEMA.equals(child.getURI())) {
            ((SchemaElement) child).error("Element " + child.getDisplayName() +
                    " is not a recognized element of the XML Schema namespace");
        } else {
            ((child instanceof SchemaElement) ? (SchemaElement) child : this).error(
                    "Element " + child.getDisplayName() + " is not allowed as a child of " + getDisplayName());
        }
    }

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one <" + name + "> child is allowed within " + getDisplayName());
    }

    protected void duplicate(String kind, String name) throws SchemaException {
        error("Duplicate " + kind + " definition: " + Err.wrap(name) + " is already defined in the schema");
    }

    protected void mustBeFirstElement(String name) throws SchemaException {
        error("The <" + name + "> child must come first within " + getDisplayName());
    }

    protected void mustPrecede(String first, String second) throws SchemaException {
        error("The <" + first + "> child must come before the <" + second + "> child within " + getDisplayName());
    }

    protected void missingChildElement(String name) throws SchemaException {
        error("A <" + name + "> child is required within " + getDisplayName());
    }

    // ------------------------------------------------------------------------------------------
    // Containing components
    // ------------------------------------------------------------------------------------------

    /**
     * Get the complex type defined by the nearest xs:complexType ancestor
     * @return the complex type
     * @throws SchemaException if there is no such ancestor
     */

    protected UserComplexType getContainingComplexType() throws SchemaException {
        NodeInfo anc = getParent();
        while (anc != null) {
            // Only the nearest xs:complexType is considered. If its type has not been built yet,
            // no outer xs:complexType is tried, and the exception is thrown.
            if (anc instanceof XSDComplexType) {
                UserComplexType type = ((XSDComplexType) anc).getComplexType();
                if (type != null) {
                    return type;
                }
                break;
            }
            anc = anc.getParent();
        }
        throw new SchemaException(getDisplayName() + " must appear within an xs:complexType", this);
    }

    /**
     * Get the simple type defined by the nearest xs:simpleType ancestor
     * @return the simple type definition
     * @throws SchemaException if there is no such ancestor
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeInfo anc = getParent();
        while (anc != null) {
            if (anc instanceof XSDSimpleType) {
                return ((XSDSimpleType) anc).getSimpleTypeDefinition();
            }
            anc = anc.getParent();
        }
        throw new SchemaException(getDisplayName() + " must appear within an xs:simpleType", this);
    }

    // ------------------------------------------------------------------------------------------
    // Error reporting
    // ------------------------------------------------------------------------------------------

    /**
     * Report an error in the schema document at the location of this element. The error is counted
     * against the schema document and passed to the compiler's ErrorListener; processing goes on
     * unless the listener throws.
     * @param message the message
     * @throws SchemaException if the error listener throws
     */

    public void error(String message) throws SchemaException {
        error(new SchemaException(message, this));
    }

    /**
     * Report an error in the schema document. If the exception has no location, the location of
     * this element is used.
     * @param err the error
     * @throws SchemaException if the error listener throws
     */

    public void error(SchemaException err) throws SchemaException {
        // An existing location is kept. Only an exception without one is given this element's
        // location.
        if (err.getLocator() == null) {
            err.setLocator(this);
        }
        XSDSchema schema = getXSDSchema();
        if (schema != null) {
            // The error is counted before the listener is called, so the count includes errors
            // that make the listener throw.
            schema.incrementErrorCount();
        }
        SchemaCompiler compiler = getCompiler();
        if (compiler == null) {
            // Without a compiler there is no error listener, so the error is thrown at once and
            // stops processing.
            throw err;
        }
        // Only the message and the location reach the compiler, not the exception object itself.
        compiler.error(err.getMessage(), err.getLocator());
    }

    /**
     * Report a warning at the location of this element
     * @param message the message
     */

    public void warning(String message) {
        SchemaCompiler compiler = getCompiler();
        // Without a compiler the warning is dropped.
        if (compiler != null) {
            compiler.warning(message, this);
        }
    }

}
