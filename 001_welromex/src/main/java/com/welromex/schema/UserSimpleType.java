package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a simple type defined in a schema (that is, a type defined using
 * xs:simpleType).
 */

public abstract class UserSimpleType extends UserDefinedType
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * The list of facet restrictions defined in this simple type
     */

    private List<Facet> facetList;

    /**
     * The list of facet restrictions defined in this simple type, including inherited facets.
     */

    private List<Facet> extendedFacetList;

    /**
     * For anonymous types, the schema component whose type this is. Helps error messages to refer
     * context to the user
     */

    private SchemaComponent contextComponent;

    /**
     * Default constructor
     */
    public UserSimpleType() {
        // The local facets are kept in declaration order; enumeration and pattern merging later
        // removes and appends entries.
        facetList = new ArrayList<Facet>(10);
    }

    /**
     * Ask whether this type is a simple type or a complex type.
     *
     * @return true if this SchemaType is a simple type
     */
    public final boolean isSimpleType() {
        return true;
    }

    /**
     * Ask whether the simple type is an atomic type
     *
     * @return false (overridden in subclasses)
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether the simple type is an ID type
     *
     * @return false (overridden in subclasses)
     */

    public boolean isIdType() {
        return false;
    }

    /**
     * Ask whether the simple type is an IDREF or IDREFS type
     *
     * @return false (overridden in subclasses)
     */

    public boolean isIdRefType() {
        return false;
    }

    /**
     * Ask whether this simple type is a list type
     *
     * @return false (overridden in subclasses)
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Ask whether this simple type is a union type
     *
     * @return false (overridden in subclasses)
     */

    public boolean isUnionType() {
        return false;
    }

    /**
     * For anonymous types, get the schema component whose type this is. Helps error messages to refer
     * context to the user
     */

    public SchemaComponent getContextComponent() {
        return contextComponent;
    }

    /**
     * For anonymous types, set the schema component whose type this is. Helps error messages to refer
     * context to the user
     */

    public void setContextComponent(SchemaComponent contextComponent) {
        this.contextComponent = contextComponent;
    }

    /**
     * Get the facet list to be used for this type, including inherited facets if appropriate
     */

    public List<Facet> getExtendedFacetList() {
        // The extended list is computed once and cached. When the base is a UserSimpleType a new
        // list is built, so facets added later by addFacet or setFacetList are not seen. Otherwise
        // the local list itself is returned and does reflect later additions.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }
        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    /**
     * Get the facet list to be used for this type, including the effect of inheritance.
     *
     * @param localFacets the locally-declared facets of this type
     * @return the extended facet list, including inherited and local facets
     */

    protected List<Facet> addInheritedFacets(List<Facet> localFacets) {
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            List<Facet> extendedFacetList = new ArrayList<Facet>(10);
            Set<String> facetsFound = new HashSet<String>();
            for (Facet facet : localFacets) {
                extendedFacetList.add(facet);
                facetsFound.add(facet.getName());
            }
            List<Facet> baseFacetList = ((UserSimpleType) baseType).getExtendedFacetList();
            for (Facet facet : baseFacetList) {
                // Local facets come first and override inherited facets of the same name. Pattern
                // and assertion facets are the exception: inherited ones are always kept, so they
                // accumulate down the derivation chain and must all be satisfied, whereas patterns
                // within a single type were already merged into one facet.
                if (facet instanceof PatternFacet || facet instanceof AssertionFacet || !facetsFound.contains(facet.getName())) {
                    extendedFacetList.add(facet);
                    facetsFound.add(facet.getName());
                }
            }
            return extendedFacetList;
        } else {
            return localFacets;
        }
    }

    /**
     * Get the name in EQName format  Q{uri}local
     */

    public String getEQName() {
        // With no target namespace the braces are left empty, for example "Q{}size".
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    /**
    * Add a facet to this simple type. This is used only during schema construction
    *
    * @param facet the facet to be added
    */

    public void addFacet(Facet facet) {
        facetList.add(facet);
    }

    /**
     * Merge enumeration facets into enumeration facet sets.
     *
     * @param compiler Used to report validation errors if any
     * @throws net.sf.saxon.type.SchemaException if validation of the enumerations against the base type fails
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // combine all enumeration facets into a single set, and merge mergeable pattern facets into one
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();
        PatternFacet pf = null;
        ConversionRules rules = getConfiguration().getConversionRules();
        // The rules are copied so that attaching this schema's notation set does not change the
        // conversion rules held by the configuration.
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());

        // The loop runs backwards so that removing the facet at index i does not shift the facets
        // still to be visited. The first mergeable pattern met, which is the last one in the list,
        // keeps its place and absorbs every earlier one as an extra branch, so patterns declared
        // in one type act as alternatives.
        for (int i = facetList.size() - 1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet) facetList.get(i);
                AtomicSequence val;

                SchemaType base = getBaseType();
                if (base instanceof SimpleType) {
                    try {
                        val = e.getTypedValue((SimpleType) base, rules);
                    } catch (SchemaException se) {
                        compiler.error("Enumeration value does not match base type. " + se.getMessage(), this);
                        // Status INVALID marks the type as failed. Processing stops here, so facets at
                        // lower indexes stay unmerged and the base type is not visited.
                        setValidationStatus(SchemaComponent.INVALID);
                        return;
                    }
                } else {
                    // base type is not simple - the facet takes any value
                    val = new StringValue(e.getValue());
                }

                // Only single-item typed values are checked against the other facets here; list
                // values pass straight into the set. A mismatch gives only a warning, not an
                // error.
                if (val.getLength() == 1) {
                    AtomicValue atom = val.head();

                    for (Facet facet : facetList) {
                        if (!(facet instanceof EnumerationFacet || facet instanceof EnumerationFacetSet || facet instanceof WhitespaceFacet)) {
                            if (!(facet instanceof AssertionFacet ? ((AssertionFacet) facet).testAtomicValue(atom, rules) : facet.testAtomicValue(atom))) {
                                String value = atom.getStringValue();
                                String message = "Enumeration value " + Err.wrap(value, Err.VALUE) +
                                        " is not a valid instance of the type: " +
                                        "it contravenes the " + facet.getName() + " facet";
                                String userMessage = facet.getMessage();
                                if (userMessage != null) {
                                    message += ". " + userMessage;
                                }
                                compiler.warning(message, this);
                            }
                        }
                    }
                }

                efs.addEnumerationValue(val, e.getValue());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet && !(((PatternFacet) facetList.get(i)).isDoNotMerge())) {
                if (pf == null) {
                    pf = (PatternFacet) facetList.get(i);
                } else {
                    String pat = facetList.get(i).getValue();
                    pf.addBranch(pat);
                    facetList.remove(i);
                }
            }
        }

        // The merged enumeration set is appended at the end of the local list, after any remaining
        // facets.
        if (enumFound) {
            facetList.add(efs);
        }
        SchemaType baseType = getBaseType();
        // The base type is merged after this type, so its own enumeration and pattern facets are
        // combined independently.
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType) baseType).mergeEnumerationFacets(compiler);
        }
    }

    /**
     * Get the first facet in this type of a given class, or null if not found.
     *
     * @param name the class of the facet
     * @return the facet, or null if none is found
     */

    public Facet getFacet(Class name) {
        for (Facet f : getExtendedFacetList()) {
            if (f.getClass() == name) {
                return f;
            }
        }
        return null;
    }

    /**
     * Replace the list of Facet objects
     *
     * @param facetList a List of Facet objects
     */

    public void setFacetList(List<Facet> facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert the facet list to new target type.
     *
     * @throws net.sf.saxon.type.SchemaException if the conversion fails
     */

    public void convertFacetValues() throws SchemaException {
        for (Facet facet : facetList) {
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBaseType(), getConfiguration());
            }
        }
    }

    /**
     * Get the actions to be taken on whitespace processing. This comes from the effective value of the
     * xs:whiteSpace facet if there is one; otherwise a default is chosen according to the variety
     * and base type of this type.
     *
     * @return one of PRESERVE, REPLACE, or COLLAPSE
     */

    public int getWhitespaceAction() {
        // -1 means no whiteSpace facet supplied an action. The defaults below then apply: preserve
        // for unions, collapse for lists and for atomic types not derived from xs:string.
        int action = -1;   // means not yet determined
        Facet ws = getFacet(WhitespaceFacet.class);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }

        if (action == -1) {
            if (this instanceof UserAtomicType &&
                    ((UserAtomicType) this).getPrimitiveType() == StandardNames.XS_STRING) {
                // for string-derived types the default depends on the nearest built-in string subtype
                TypeHierarchy th = getConfiguration().getTypeHierarchy();
                // Token is tested before normalizedString because token is itself derived from
                // normalizedString, and the stricter collapse rule must win.
                if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.TOKEN)) {
                    return Whitespace.COLLAPSE;
                } else if (th.isSubType((UserAtomicType) this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    return Whitespace.REPLACE;
                } else {
                    return Whitespace.PRESERVE;
                }
            } else if (isUnionType()) {
                return Whitespace.PRESERVE;
            } else {
                return Whitespace.COLLAPSE;
            }
        }
        return action;
    }

    /**
     * Apply the whitespace normalization rules for this data type
     *
     * @param value the value to be whitespace-normalized
     * @return the normalized form of the value
     */

    public CharSequence applyWhitespaceNormalization(CharSequence value) {
        return Whitespace.applyWhitespaceNormalization(getWhitespaceAction(), value);
    }

    /**
     * Get the built-in base type of this simple type, that is, the nearest ancestor type
     * that is a built-in type.
     *
     * @return the built-in base type
     */

    public SchemaType getBuiltInBaseType() {
        SchemaType base = this;
        while (true) {
            base = base.getBaseType();
            assert (base != null);
            // Fingerprints at or below 1023 are taken to be built-in types. The loop ends only
            // when such an ancestor is reached.
            if (base.getFingerprint() <= 1023) {
                return base;
            }
        }
    }

    /**
     * Check that this type is validly derived from a given type
     *
     * @param type  the type from which this type is supposed to be derived
     * @param block the derivations that are blocked by the relevant element declaration
     * @throws net.sf.saxon.type.SchemaException if the derivation is not allowed
     */

    @Override
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }

    /**
     * Check the validity of this simple type definition against the rules for its base type
     *
     * @param compiler used to report errors
     * @return true if the type is valid
     * @throws SchemaException if an error is found that cannot be reported
     * @throws UnresolvedReferenceException if a reference to another component cannot be resolved
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        switch (getValidationStatus()) {
            // Status VALIDATING means validation of this type is already under way. Returning true
            // stops an infinite recursion when a base-type chain leads back to this type.
            case SchemaComponent.VALIDATING:
                // validation already in progress
                return true;
            case SchemaComponent.VALIDATED:
            case SchemaComponent.INVALID:
                return true;
            default: {
                setValidationStatus(SchemaComponent.VALIDATING);
                // Types whose fingerprint falls below this bound are accepted as valid without any
                // checks.
                if (getFingerprint() < 1023) {
                    setValidationStatus(SchemaComponent.VALIDATED);
                    return true;
                }
                SchemaType base = getBaseType();
                if (base == null) {
                    // no base type given: default to xs:anySimpleType
                    TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, getConfiguration(), this);
                    ref.setTarget(AnySimpleType.getInstance());
                    setBaseTypeReference(ref);
                } else if (base instanceof UserSimpleType) {
                    ((UserSimpleType) base).validate(compiler);
                } else if (!base.isSimpleType()) {
                    compiler.error("The base type of the simple type " + getDescription() + " is not a simple type",
                            this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            }
        }
    }

    /**
     * Analyze an expression to see whether the expression is capable of delivering a value of this
     * type.
     *
     * @param expression the expression that delivers the content
     * @param kind       the node kind whose content is being delivered
     * @param env        the static context
     * @throws XPathException if the expression will never deliver a value of the correct type
     */

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    /**
     * Get the typed value of a node that is annotated with this schema type.
     *
     * @param node the node whose typed value is required
     * @return the typed value
     * @throws XPathException if the node's string value does not conform to this type
     */

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        // A nilled element has an empty typed value whatever its string value is.
        if (node.isNilled()) {
            return new AtomicArray(EmptyIterator.emptyIterator());
        }
        try {
            // A namespace resolver is supplied only for namespace-sensitive types, which need the
            // in-scope namespaces of the node to interpret prefixes.
            return getTypedValue(node.getStringValueCS(),
                    isNamespaceSensitive() ? new InscopeNamespaceResolver(node) : null,
                    getConfiguration().getConversionRules());
        } catch (ValidationException err) {
            // A node annotated with this type should already have been validated, so failing to
            // convert its value is reported as an internal error.
            throw new XPathException("Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    /**
     * Test that this type is validly derived from a given type, following the rules for the Schema Component
     * Constraint "Is Type Derivation OK (Simple)".
     * <p/>
     * The type is validly derived if it is the same as the given type, or if restriction is permitted and
     * its base type is (directly or transitively) validly derived from the given type; a list or union type
     * is validly derived from xs:anySimpleType; and a type is validly derived from a union type that has no
     * facets if it is validly derived from one of that union's member types.
     *
     * @param d     the type ITD1
     * @param b     the type ITD2
     * @param block a value indicating which derivation methods are not permitted (equates to the value
     *              of the "final" attribute)
     * @return null if the type is validly derived; a string giving the reason for failure if not valid
     */

    public static String isTypeDerivationOK(SimpleType d, SchemaType b, int block) {

        if (d.isExternalType()) {
            return "External types cannot be used in schema validation";
        }

        if (d == b) {
            return null;
        }

        // The restriction bit of block is checked only after the identity test, so a type is
        // always validly derived from itself.
        if ((block&SchemaType.DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: 'restriction' is in the set of disallowed derivations";
        }

        SchemaType actualBase = d.getBaseType();
        if (actualBase != null && !actualBase.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            return "Simple type derivation is not OK: the base type of type " + d.getDescription() +
                    " does not allow derivation by restriction";
        }

        if (actualBase == b || actualBase.getFingerprint() == b.getFingerprint()) {
            // the base type is the required type
            return null;
        }

        String reason = null;

        // When the base is not xs:anyType, derivation from b is tried through the base type, using
        // the simple or the complex rules according to the kind of base.
        if (actualBase != AnyType.getInstance()) {
            if (actualBase instanceof SimpleType) {
                reason = UserSimpleType.isTypeDerivationOK((SimpleType) actualBase, b, block);
                if (reason == null) {
                    return null;
                }
            } else {
                // the base type is complex: use the complex type derivation rules
                try {
                    UserComplexType.checkTypeDerivation((ComplexType) actualBase, b, block);
                    return null;
                } catch (SchemaException err) {
                    reason = err.getMessage();
                }
            }
        }

        // list and union types are derived from xs:anySimpleType

        if ((d.isListType() || d.isUnionType()) && b == AnySimpleType.getInstance()) {
            return null;
        }

        // A union without facets accepts a type derived from any one of its members, so each
        // member is tried and the first success is enough.
        if (b.isSimpleType() && ((SimpleType)b).isUnionType() && b != ErrorType.getInstance()) {
            if (((UserUnionType)b).getExtendedFacetList().isEmpty()) {
                UserUnionType unionType = (UserUnionType) b;
                for (TypeReference ref : unionType.getMemberTypeReferences()) {
                    SimpleType memType = (SimpleType) ref.getTarget();
                    reason = UserSimpleType.isTypeDerivationOK(d, memType, block);
                    if (reason == null) {
                        return null;
                    }
                }
            }
        }

        return "Type " + (d).getDescription() + " is not validly derived from type " +
                b.getDescription() + (reason == null || reason.contains(" is not validly derived from type ") ? "" : ". " + reason);
    }

    /**
     * Get all the facets in this type definition that correspond to constraining facets in the
     * original XML Schema source. This list excludes any facets implied by derivation from the base type,
     * and it includes explicit fixed facets. For a pre-compiled list that includes inherited facets,
     * use {@link #getExtendedFacetList}
     */

    public List<Facet> getLocalFacetList() {
        return facetList;
    }

    /**
     * Scan the facets and run the preprocessing methods for any PreprocessFacet within
     *
     * @param input the data being validated
     * @return the (potentially) modified data
     * @throws net.sf.saxon.type.ValidationException
     *          if an exception is thrown by any of
     *          the preprocessing methods
     */

    public CharSequence preprocess(CharSequence input) throws ValidationException {
        // Preprocessing facets run in extended-list order, and each one receives the output of the
        // one before.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).preprocess(input);
            }
        }
        return input;
    }

    /**
     * Scan the facets and run the postprocessing methods for any PreprocessFacet within
     *
     * @param input the data being validated
     * @return the (potentially) modified data
     * @throws net.sf.saxon.type.ValidationException
     *          if an exception is thrown by any of
     *          the postprocessing methods
     */

    public CharSequence postprocess(CharSequence input) throws ValidationException {
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof PreprocessFacet) {
                input = ((PreprocessFacet) f).postprocess(input);
            }
        }
        return input;
    }

    /**
     * Check an atomic value against the facets defined on this SchemaType.
     * Each facet is tested in turn.
     *
     * @param primitiveValue The value to be checked.
     * @param lexicalValue   The lexical value, used for pattern matching
     * @param facets         The facets to be applied
     * @param rules          the conversion rules to be used
     * @return a ValidationFailure if validation fails, null if validation succeeds.
     */

    public ValidationFailure checkAgainstFacets(AtomicSequence primitiveValue, CharSequence lexicalValue, List<Facet> facets, ConversionRules rules) {
        StringValue normalizedValue = null;
        // Facets are tested in list order, and the first one that fails determines the failure
        // returned. Returning null means every facet passed.
        for (Facet f : facets) {
            if (f instanceof PatternFacet) {
                // we want pattern matching to happen on the normalized value
                if (normalizedValue == null) {
                    if (lexicalValue == null) {
                        // no lexical form available: use the string value of the typed value
                        normalizedValue = StringValue.makeStringValue(primitiveValue.getStringValueCS());
                    } else {
                        // normalize the lexical form using this type's whitespace rules
                        normalizedValue = StringValue.makeStringValue(applyWhitespaceNormalization(lexicalValue));
                        // The normalized lexical form is written back into a string primitive
                        // value, so that the caller gets the whitespace-normalized value.
                        if (primitiveValue instanceof StringValue) {
                            // keep this for the benefit of the caller
                            ((StringValue) primitiveValue).setStringValueCS(normalizedValue.getStringValueCS());
                        }
                    }
                }
                if (!f.testAtomicValue(normalizedValue)) {
                    String message = "Value " + Err.wrap(normalizedValue.getStringValue(), Err.VALUE) +
                            " contravenes the pattern facet " +
                            (f.getValue() == null ? "" : (Err.wrap(f.getValue(), Err.VALUE) + ' ')) +
                            "of the type " + getDescription();
                    if (f.getMessage() != null) {
                        message += ". " + f.getMessage();
                    }
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-pattern-valid", "1");
                    ve.setErrorCode("FORG0001");
                    return ve;
                }
            } else {
                // Assertion facets take the conversion rules. They are run as atomic or as list
                // assertions depending on whether the value is a single atomic value.
                if (f instanceof AssertionFacet) {
                    if (primitiveValue instanceof AtomicValue) {
                        AtomicValue av = (AtomicValue) primitiveValue;
                        if (!((AssertionFacet) f).testAtomicValue(av, rules)) {
                            String message = "Value " + Err.wrap(displayValue(av), Err.VALUE) +
                                    " contravenes the " + f.getName() + " facet " +
                                    (f.getValue() == null ? "" : (Err.wrap(f.getValue(), Err.VALUE) + ' ')) +
                                    "of the type " + getDescription();
                            if (f.getMessage() != null) {
                                message += ". " + f.getMessage();
                            }
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "cvc-simple-type", "1");
                            ve.setErrorCode("FORG0001");
                            return ve;
                        }
                    } else {
                        if (!((AssertionFacet) f).testListValue(primitiveValue, rules)) {
                            String message = "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) +
                                    " contravenes the " + f.getName() + " facet " +
                                    (f.getValue() == null ? "" : (Err.wrap(f.getValue(), Err.VALUE) + ' ')) +
                                    "of the type " + getDescription();
                            if (f.getMessage() != null) {
                                message += ". " + f.getMessage();
                            }
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setConstraintReference(1, "cvc-simple-type", "1");
                            ve.setErrorCode("FORG0001");
                            return ve;
                        }
                    }
                } else if (primitiveValue instanceof AtomicValue) {
                    AtomicValue av = (AtomicValue) primitiveValue;
                    if (!f.testAtomicValue(av)) {
                        String message = "Value " + Err.wrap(displayValue(av), Err.VALUE) +
                                " contravenes the " + f.getName() + " facet " +
                                (f.getValue() == null ? "" : (Err.wrap(f.getValue(), Err.VALUE) + ' ')) +
                                "of the type " + getDescription();
                        if (f.getMessage() != null) {
                            message += ". " + f.getMessage();
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-simple-type", "1");
                        ve.setErrorCode("FORG0001");
                        return ve;
                    }
                } else {
                    // list-valued supertype
                    if (!f.testListValue(primitiveValue)) {
                        String message = "Value " + Err.wrap(displayValue(primitiveValue), Err.VALUE) +
                                " contravenes the " + f.getName() + " facet " +
                                (f.getValue() == null ? "" : (Err.wrap(f.getValue(), Err.VALUE) + ' ')) +
                                "of the type " + getDescription();
                        if (f.getMessage() != null) {
                            message += ". " + f.getMessage();
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-simple-type", "1");
                        ve.setErrorCode("FORG0001");
                        return ve;
                    }
                }
            }
        }
        return null;
    }


    private static String displayValue(AtomicSequence primitiveValue) {
        String v = primitiveValue.getStringValue();
        // Long values are shortened for messages; for example, a 40-character value becomes its
        // first 30 characters followed by "..." (33 characters in all).
        if (v.length() > 30) {
            v = v.substring(0, 30) + "...";
        }
        return v;
    }

    /**
     * Elaborate the schema component, analyzing any dependencies, checking for errors, performing any
     * type fixups, and computing any derived properties, early in the schema compilation sequence
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if (for example) it is found that there are two declarations
     *          or definitions with the same name, or if the base type for a type derivation is undefined.
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // This runs only when the status is UNVALIDATED, so a type is elaborated at most once.
        if (getValidationStatus() == SchemaComponent.UNVALIDATED) {
            // The base type is elaborated first, so its facets are merged and converted before
            // this type relies on them.
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent) getBaseType()).elaborate(compiler);
            }
            // convert range facet values to the built-in base type
            for (Facet facet : facetList) {
                // Range facet values are converted to the nearest built-in ancestor here, whereas
                // convertFacetValues converts them to the direct base type.
                if (facet instanceof ValueRangeFacet) {
                    ((ValueRangeFacet) facet).convertToTargetType((SimpleType) getBuiltInBaseType(), getConfiguration());
                }
            }
            mergeEnumerationFacets(compiler);   // also merges patterns and checks enumeration values
            setValidationStatus(SchemaComponent.VALIDATED);
        }
    }


    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace().length() != 0)
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        if (finalProhibitions != 0) {
            // Builds a space-separated token list from the prohibition bits; for example,
            // restriction together with union gives "restriction union".
            String ex = "";
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0)
                ex = (ex.length() == 0 ? "" : " ") + "restriction";
            if ((finalProhibitions & DERIVATION_LIST) != 0)
                ex = ex + (ex.length() == 0 ? "" : " ") + "list";
            if ((finalProhibitions & DERIVATION_UNION) != 0)
                ex = ex + (ex.length() == 0 ? "" : " ") + "union";
            serializer.emitAttribute("final", ex);
        }
        serializeVariety(serializer);
        boolean seenEnumeration = false;
        // Local facets precede inherited ones in the extended list, so the first
        // EnumerationFacetSet met is this type's own. Any inherited set after it is skipped, and
        // only one enumeration set is written.
        for (Facet f : getExtendedFacetList()) {
            if (f instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    continue;
                } else {
                    seenEnumeration = true;
                }
            }
            f.serializeFacet(serializer);
        }
        serializer.endElement();
    }

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;


    public net.sf.saxon.om.FunctionItem getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    /**
     * Get a representation of the component in the form of a function, so that the properties
     * of the component can be inspected using XPath 3.0 higher-order-function syntax and operators
     *
     * @param type the simple type definition
     * @return the representation as a FunctionItem
     */

    public static net.sf.saxon.om.FunctionItem getComponentAsFunction(final SimpleType type) {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The single argument names the property wanted. An unrecognised name gives an
                // empty sequence rather than an error.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Simple Type Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(type);
                } else if (key.equals("name")) {
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                    }
                } else if (key.equals("target namespace")) {
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new AnyURIValue(type.getTargetNamespace());
                    }
                } else if (key.equals("final")) {
                    List<StringValue> list = new ArrayList<StringValue>();
                    int f = type.getFinalProhibitions();
                    if ((f & DERIVATION_RESTRICTION) != 0) {
                        list.add(new StringValue("restriction"));
                    }
                    if ((f & DERIVATION_EXTENSION) != 0) {
                        list.add(new StringValue("extension"));
                    }
                    if ((f & DERIVATION_LIST) != 0) {
                        list.add(new StringValue("list"));
                    }
                    if ((f & DERIVATION_UNION) != 0) {
                        list.add(new StringValue("union"));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("context")) {
                    // For anonymous types this branch assumes the type is a UserSimpleType, since
                    // only that class keeps a context component.
                    if (type.isAnonymousType()) {
                        UserSimpleType stype = (UserSimpleType) type;
                        SchemaComponent contextComponent = stype.getContextComponent();
                        if (contextComponent == null) {
                            return EmptySequence.getInstance();
                        } else {
                            return UserSchemaComponent.componentAsFunction(contextComponent);
                        }
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else if (key.equals("base type definition")) {
                    return UserSchemaComponent.componentAsFunction(type.getBaseType());
                } else if (key.equals("facets")) {
                    if (type instanceof UserSimpleType) {
                        List<net.sf.saxon.om.FunctionItem> list = new ArrayList<net.sf.saxon.om.FunctionItem>();
                        for (Facet f : ((UserSimpleType) type).getExtendedFacetList()) {
                            list.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else if (type instanceof BuiltInAtomicType) {
                        List<Facet> facetList = getExtendedFacetList((BuiltInAtomicType) type, context.getConfiguration());
                        List<net.sf.saxon.om.FunctionItem> list = new ArrayList<net.sf.saxon.om.FunctionItem>();
                        for (Facet f : facetList) {
                            list.add(f.getFacetAsFunctionItem());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else if (key.equals("fundamental facets")) {
                    // Fundamental facets are always reported as an empty sequence.
                    return EmptySequence.getInstance();
                } else if (key.equals("variety")) {
                    String variety = "atomic";
                    if (type.isListType()) {
                        variety = "list";
                    } else if (type.isUnionType()) {
                        variety = "union";
                    }
                    return new StringValue(variety);
                } else if (key.equals("primitive type definition")) {
                    // xs:anyAtomicType and non-atomic types have no primitive type definition.
                    if (type == BuiltInAtomicType.ANY_ATOMIC || !type.isAtomicType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return UserSchemaComponent.componentAsFunction((AtomicType) ((AtomicType) type).getPrimitiveItemType());
                    }
                } else if (key.equals("item type definition")) {
                    if (type.isListType()) {
                        return UserSchemaComponent.componentAsFunction(((ListType) type).getItemType());
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else if (key.equals("member type definitions")) {
                    if (type.isUnionType()) {
                        List<net.sf.saxon.om.FunctionItem> list = new ArrayList<net.sf.saxon.om.FunctionItem>();
                        for (TypeReference member : ((UserUnionType) type).getMemberTypeReferences()) {
                            list.add(UserSchemaComponent.componentAsFunction(member.getTarget()));
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }

                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // The resulting function item has arity 1: it takes the property name.
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Builds the facets implied by a built-in type. Integer types get their min and max bounds
     * where these exist; some string-derived types get pattern facets.
     */
    private static List<Facet> getExtendedFacetList(BuiltInAtomicType type, Configuration config) {
        List<Facet> list = new ArrayList<Facet>(4);
        int prim = type.getPrimitiveType();
        int fp = type.getFingerprint();
        if (prim == StandardNames.XS_INTEGER) {
            IntegerValue min = Int64Value.getMinInclusive(type);
            if (min != null) {
                MinInclusiveFacet facet = new MinInclusiveFacet();
                facet.setRequiredValue(min);
                list.add(facet);
            }
            IntegerValue max = Int64Value.getMaxInclusive(type);
            if (max != null) {
                MaxInclusiveFacet facet = new MaxInclusiveFacet();
                facet.setRequiredValue(max);
                list.add(facet);
            }
        } else if (prim == StandardNames.XS_STRING) {
            try {
                switch (fp) {
                    case StandardNames.XS_NMTOKEN: {
                        PatternFacet pat = new PatternFacet(config);
                        pat.setValue("\\c+");
                        list.add(pat);
                        break;
                    }
                    case StandardNames.XS_NAME: {
                        PatternFacet pat = new PatternFacet(config);
                        pat.setValue("\\i\\c+");
                        list.add(pat);
                        break;
                    }
                    case StandardNames.XS_NCNAME:
                    case StandardNames.XS_ID:
                    case StandardNames.XS_IDREF:
                    case StandardNames.XS_ENTITY: {
                        PatternFacet pat = new PatternFacet(config);
                        pat.setValue("\\i\\c+");
                        list.add(pat);
                        // These types get two separate pattern facets, and a value must match
                        // both: a name pattern and a pattern that excludes colons.
                        pat = new PatternFacet(config);
                        pat.setValue("[\\i-[:]][\\c-[:]]*");
                        list.add(pat);
                        break;
                    }
                    case StandardNames.XS_LANGUAGE: {
                        PatternFacet pat = new PatternFacet(config);
                        // Matches language tags such as "en" or "en-GB": one to eight letters,
                        // then any number of hyphen-separated alphanumeric subtags of one to eight
                        // characters.
                        pat.setValue("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
                        list.add(pat);
                        break;
                    }
                    default:
                        break;
                }
            } catch (SchemaException e) {
                // no action
            }
        }
        return list;
    }

}
