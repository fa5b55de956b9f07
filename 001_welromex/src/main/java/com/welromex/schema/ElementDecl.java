package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.schema.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaElementTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents an element declaration in the schema.
 */

public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration, Term {

    private int block = 0;
    private UserComplexType containingComplexType = null;
    private List<IdentityConstraintReference> constraintRefs = null;
    private String defaultValue = null;
    private int finalProhibitions = 0;
    private AtomicSequence fixed = null;
    private String fixedLexicalRepresentation = null;
    private Comparable fixedValueComparable = null;
    private boolean global;
    private boolean isAbstract = false;
    private int nameCode = -1;
    private NamespaceResolver namespaceResolver;
    private boolean nillable = false;
    private List<SimpleComponentReference> substitutionGroupOwners = null;     // The elements in which this element is a member
    private Set<ElementDecl> substitutionGroupMembers = new HashSet<ElementDecl>(10);
    private String targetNamespace;
    private TypeReference typeReference = null;
    private HashSet<UserComplexType> complexTypesUsingThisElement = new HashSet<UserComplexType>(20);
    private List<TypeAlternative> typeAlternatives = null;
    private String generatedId = null;

    /**
     * Construct an Element Declaration
     * @param config The configuration
     * @param global identifies whether the declaration is (XSD) local or global; a global element
     * is one that appears as a child of xs:schema, and which can be referenced anywhere in the schema
     * @param el The source element in the schema document being compiled
     */
    public ElementDecl(EnterpriseConfiguration config, boolean global, SourceLocator el) {
        setLocator(el);
        this.global = global;
        setConfiguration(config);
        constraintRefs = new ArrayList<IdentityConstraintReference>(3);
    }

    /**
     * Provide a system-generated ID for this element declaration
     * @param id The generated ID
     */

    public void setGeneratedId(String id) {
        this.generatedId = id;
    }

    /**
     * Provide a namespace resolver, used when validating the fixed or default value
     * @param resolver The NamespaceResolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Register an identity constraint associated with this element declaration
     * @param constraint The identity constraint reference
     */

    public void addIdentityConstraint(IdentityConstraintReference constraint) {
        if (constraint == null) {
            return;
        }
        constraintRefs.add(constraint);
    }

    /**
     * Set the containing ComplexType from which this element declaration was referenced
     * @param type the complex type containing this local element declaration
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the block property of this element
     *
     * @return the value of the block property specified in the element declaration
     */

    public int getBlock() {
        return block;
    }

    /**
     * Get the default value for the element (as a string)
     *
     * @return the default value, if one has been specified in the schema; return null otherwise
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the value of the substitutionGroupExclusions property for this element
     *
     * @return the value of the (derived) substitutionGroupExclusions property
     */

    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * Test whether a particular form of derivation is allowed by the final proeprty
     * @param derivation the form of derivation, for example {@link SchemaType#DERIVATION_RESTRICTION}
     * @return true if derivation by the selected method is allowed
     */

    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Get the type in scope that references this element declaration
     *
     * @return the owning complex type, for a local element declaration; null if none has been set
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the fixed value for the element in the form of an AtomicSequence.
     *
     * @return the fixed value of the element as an Atomic sequence, if one has been specified; otherwise null.
     */

    public AtomicSequence getFixedValue() {
        return fixed;
    }

    /**
     * Get the canonical lexical representation of the fixed value for the element.
     *
     * @return the lexical representation of the fixed value, if one has been specified; otherwise null.
     */

    public String getFixedValueLexicalRepresentation() {
        return fixedLexicalRepresentation;
    }

    /**
     * Get the Comparable obtained from the fixed value
     */

    public Comparable getFixedValueComparable() {
        return fixedValueComparable;
    }

    /**
     * Get the IdentityContraints for this declaration, if any.
     *
     * @return a list, possibly empty, of IdentityContraint objects
     */

    public List<IdentityConstraintReference> getIdentityConstraints() {
        return constraintRefs;
    }

    /**
     * Get a display name that identifies the schema component, for conveying error messages to
     * the user
     * @return the Clark name of the schema component
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getClarkName(nameCode);
    }

    /**
     * Get the name of the element being declared.
     *
     * @return the local name of the element, or null if no name has been set
     */

    public String getName() {
        // -1 is the "no name set" marker that the constructor leaves in place until setNameCode is
        // called.
        if (nameCode == -1) {
            return null;
        }
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the targetNamespace for the element being declared.
     *
     * @return the URI for the target namespace of the element declaration
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the fingerprint of the schema type of this element
     *
     * @return the fingerprint of the name of the schema type of this element,
     * or -1 if there is no type reference.
     */

    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the schema type of this element declaration
     *
     * @return the schema type as a SchemaType object
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        // With no type reference the element has type xs:anyType rather than null.
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        // The reference may point at an unconverted SimpleTypeDefinition; it is replaced by its
        // SimpleType and the reference retargeted, so later calls return the converted type
        // directly.
        SchemaType type = (SchemaType) typeReference.getTarget();
        if (type instanceof SimpleTypeDefinition) {
            type = ((SimpleTypeDefinition)type).getSimpleType();
            typeReference.setTarget(type);
        }
        return type;
    }

    /**
    * Return the element declarations that are the heads of the substitution group containing this element
    * (that is, the elements that this element is a member of)
    *
    * @return set of ElementDecl objects, or an empty set
    */

    public Set<ElementDecl> getSubstitutionGroupOwners() throws UnresolvedReferenceException {
        if (substitutionGroupOwners != null) {
            Set<ElementDecl> heads = new HashSet<ElementDecl>(substitutionGroupOwners.size());
            for (ComponentReference headRef : substitutionGroupOwners) {
                heads.add((ElementDecl) headRef.getTarget());
            }
            return heads;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Gather all the element declarations that are the head of a substitution group containing this element
     * (that is, the elements that this element is a member of), including those that are heads indirectly
     *
     * @param headSet Set of ElementDecl objects, to which all the results will be added
     */

    public void gatherSubstitutionGroupOwnersTransitively(Set<ElementDecl> headSet) {
        // The visited check stops recursion when substitution groups form a cycle. The set also
        // ends up containing this element itself.
        if (!headSet.contains(this)) {
            headSet.add(this);
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    ((ElementDecl) headRef.getTarget()).gatherSubstitutionGroupOwnersTransitively(headSet);
                }
            }
        }
    }

    /**
     * Get the members of the substitution group headed by this element
     * @return the members of the substitution group, including this element itself
     */

    public Set<ElementDecl> getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Add an element to the substitution group, that is, add an element declaration whose head
     * is this element declaration
     * @param member the element to be added to the substitution group
     * @param compiler the schema compiler, used to get hold of a NamePool and Configuration
     */

    public synchronized void addSubstitutionGroupMember(ElementDecl member, SchemaCompiler compiler) throws SchemaException {
        // Membership is a set keyed by equals(), which compares fingerprint, type fingerprint,
        // block and exclusions; a second declaration that matches on all four counts as already
        // present and is silently ignored.
        if (substitutionGroupMembers.contains(member)) {
            // no action
        } else {
            EnterpriseConfiguration config = getConfiguration();
            // An element is always a member of its own group (setNameCode adds it), so the
            // substitutability checks and the sealed-namespace check are skipped when it is
            // re-added.
            if (member != this) {

                // Check that the member is validly substitutable. Checks are made on the actual type of the member declaration

                member.fixup(compiler);
                String reason = member.isValidlySubstitutable(this);
                if (reason != null) {
                    boolean isError = false;
                    // Under XSD 1.1 a blocked derivation method is a hard error; every other
                    // reason, and every reason under other versions, is only a warning, and the
                    // member is then left out of the group.
                    if (compiler.getConfiguration().getXsdVersion() == 11 && reason.startsWith("required type derivation method")) {
                        isError = true;
                    }
                    String memberName = compiler.getNamePool().getDisplayName(member.getNameCode());
                    String msg = "Element " + Err.wrap(memberName, 1) +
                            " cannot participate in the substitution group of element " +
                            Err.wrap(getName(), 1) + ": " + reason;
                    // Looks one level up for a head the member could substitute for instead, only
                    // to make the message more helpful; an unresolved head just ends the search.
                    try {
                        Set<ElementDecl> grandFathers = getSubstitutionGroupOwners();
                        for (ElementDecl grandFather : grandFathers) {
                            if (member.isValidlySubstitutable(grandFather) == null) {
                                msg += ". However, element " + Err.wrap(memberName, 1) +
                                        " can substitute for element " +
                                        Err.wrap(compiler.getNamePool().getDisplayName(grandFather.getNameCode()), 1);
                                break;
                            }
                        }
                    } catch (UnresolvedReferenceException err) {
                        // ok, no action
                    }
                    if (isError) {
                        compiler.error(msg, member);
                        throw new SchemaException("Disallowed substitution group membership");
                    } else {
                        compiler.warning(msg, member);
                        return;
                    }
                }
            }

            // Another element cannot be added to the substitution group once the namespace has been sealed

            if (member != this && config.isSealedNamespace(getTargetNamespace())) {
                String msg = "It is not possible to add to the substitution group of element " + getName() +
                        " in namespace '" + getTargetNamespace() + "', because the schema for that namespace has " +
                        "already been used for validating instance documents, or for compiling queries or stylesheets";
                SchemaException err = new SchemaException(msg);
                err.setLocator(member);
                throw err;
            }
            substitutionGroupMembers.add(member);
            if (member != this) {
                // This affects the local elements appearing in complex types that use the substitution group.
                // existing compiled terms for these complex types need to be recompiled.
                for (UserComplexType type : complexTypesUsingThisElement) {
                    type.recompile(compiler);
                }
            }
        }
    }

    /**
     * Register a ComplexType that uses this element in its model group. This is required
     * so that when the substitution group of this element is extended, any effect is propagated
     * to the complexType.
     *
     * @param type the ComplexType that uses this ElementDeclaration
     */

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        complexTypesUsingThisElement.add(type);
    }

    /**
     * Ask if the element is abstract
     *
     * @return true if the element is abstract, false if not
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Ask if the element is nillable
     *
     * @return true if the element is nillable, false if not
     */

    public boolean isNillable() {
        return nillable;
    }

    /**
     * Ask if the element is a global element declaration. An element
     * declaration is global if it appears as a child of the xs:schema element.
     *
     * @return true if this element is declared at the top level, as a child of
     * xs:schema
     */
    public boolean isGlobal() {
        return this.global;
    }

    /**
     * Say whether the element is abstract
     * @param isAbstract true if the element is abstract
     */

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set the value of the block attribute
     *
     * @param block the value of the block attribute
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the default value of the element
     *
     * @param value the default value, in lexical (string) form
     */

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Set the value of the final attribute
     *
     * @param finalValue the value of the attribute in the element declaration
     */

    public void setFinalProhibitions(int finalValue) {
        this.finalProhibitions = finalValue;
    }

    /**
     * Set the fixed value of the element
     *
     * @param value the fixed value of the element in the form of an Atomic sequence.
     * If this method is called then an ordinary default value must not be supplied.
     */

    public void setFixedValue(AtomicSequence value) {
        fixed = value;
        // A null value clears the fixed value, but the earlier lexical form and comparable are
        // left in place.
        if (value != null) {
            fixedLexicalRepresentation = value.getCanonicalLexicalRepresentation().toString();
            fixedValueComparable = value.getSchemaComparable();
        }
    }

    /**
     * Set the value of the @nillable attribute
     *
     * @param nillable true if the declaration has the attribute nillable="true"
     */

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * Set the name of the element being declared.
     *
     * @param nameCode the namecode of the element name
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
        // The target namespace is derived from the name code, so it stays in step with the name;
        // calling this again adds this element to its own group once more, which the set ignores.
        targetNamespace = getConfiguration().getNamePool().getURI(nameCode);
        // register this element as a member of its own substitution group
        substitutionGroupMembers.add(this);
    }

    /**
     * Get the fingerprint of the element name. This has the same meaning as the fingerprint
     * of an element in the NamePool
     *
     * @return an integer fingerprint
     */

    public int getFingerprint() {
        // The low 20 bits of a name code are the fingerprint; for example a name code of 0x300405
        // gives fingerprint 0x00405, so two names differing only in the upper bits share a
        // fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the NameCode of the element name. This has the same meaning as the nameCode
     * of an element in the NamePool.
     *
     * @return the integer name code
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Add a head of a substitution group to which this element belongs
     *
     * @param nameCode the namecode of the name of the head element
     */

    public void addSubstitutionGroupHead(int nameCode) {
        if (substitutionGroupOwners == null) {
            substitutionGroupOwners = new ArrayList<SimpleComponentReference>(2);
        }
        SimpleComponentReference headRef = new SimpleComponentReference(801, nameCode, getConfiguration());
        headRef.setLocator(this);
        substitutionGroupOwners.add(headRef);
    }

    /**
     * Return the declarations that are in the substitution group of this element
     *
     * @return the substitution group, including this element itself
     */

    public Set<ElementDecl> getSubstitutionGroup() {
        return substitutionGroupMembers;
    }

    /**
     * Set the type of this element
     *
     * @param type a reference to the type of this element
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Add a local type alternative
     * @param alternative the type alternative
     */

    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList<TypeAlternative>(5);
        }
        typeAlternatives.add(alternative);
    }

    /**
     * Ask if there are any type alternatives
     * @return true if there is at least one type alternative (requires XSD 1.1)
     */

    public boolean hasTypeAlternatives() {
        return typeAlternatives != null;
    }

    /**
     * Get the list of type alternatives
     * @return the list of TypeAlternative objects; will return
     * null if there are none
     */

    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }

    /**
     * Look for cycles in the substitution group, starting at this element
     *
     * @param cycles    a stack containing the elements already visited on the path through the substitution groups
     * @param compiler  for reporting errors
     */

    @Override
    public void lookForCycles(Stack cycles, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Every element on the path is one that reached this element through its heads. Finding
        // this element on the path means the chain has looped back; otherwise each path element is
        // recorded as a member of this group, which makes membership transitive.
        for (Object cycle : cycles) {
            ElementDecl member = (ElementDecl) cycle;
            if (member == this) {
                compiler.error("Element declaration " + getDisplayName() + " participates in a substitution group whose definition is circular", this);
                throw new SchemaException("Circular definition found");
            }
            this.addSubstitutionGroupMember(member, compiler);
        }
        if (substitutionGroupOwners != null) {
            // Pushed before descending and popped after, so the stack always holds exactly the
            // current path from the starting element.
            cycles.push(this);
            for (ComponentReference headRef : substitutionGroupOwners) {
                // Unresolved heads are skipped here; fixupSubstitutionGroup reports undeclared
                // heads before this is called.
                headRef.tryToResolve(compiler);
                if (headRef.isResolved()) {
                    ElementDecl head = (ElementDecl) headRef.getTarget();
                    head.lookForCycles(cycles, compiler);
                }
            }
            cycles.pop();
        }
    }

    /**
     * Resolve the references from this element declaration to other schema components
     * @param compiler for reporting errors
     * @return true if all references were resolved successfully
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Only status 0 does the work. Status 2 is set first, so a recursive call arriving back
        // here through a cycle of references falls through without repeating it.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            if (substitutionGroupOwners != null) {
                for (ComponentReference gOwner : substitutionGroupOwners) {
                    ElementDecl eDecl = (ElementDecl) PreparedSchema.validateReference(gOwner, compiler);
                    if (eDecl == null) {
                        setFixupStatus(4);
                        return false;
                    }
                    // This is a plain assignment rather than &=, so only the result for the last
                    // head is carried forward.
                    result = eDecl.fixup(compiler);
                }
            }
            if (typeReference != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(typeReference, compiler);
                if (type == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent)type).fixup(compiler);
                }
            }
            if (hasTypeAlternatives()) {
                for (TypeAlternative ta : getTypeAlternatives()) {
                    result &= ta.fixup(compiler);
                }
            }
            for (IdentityConstraintReference icr : constraintRefs) {
                icr.tryToResolve(compiler);
            }
        }
        // This runs even when fixup was skipped because it had already started or finished. A
        // re-entrant call therefore marks the status 3 from its initial true result.
        setFixupStatus(result ? 3 : 4);
        return result;
    }

    public NodeTest makeSchemaNodeTest() {
        return new SchemaElementTest(this);
    }

    /**
     * Check an element declaration, looking for errors
     * @return true unless an error is found
     * @param compiler interface for reporting errors
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // Statuses VALIDATING, VALIDATED and INVALID mean validation is under way or finished;
        // returning true for VALIDATING stops recursion through the type and head references, and
        // INVALID returns false.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
        }
        setValidationStatus(SchemaComponent.VALIDATING);

        boolean result = true;

        boolean checkFirstSubstitutionGroup = true;

        // Without an explicit type, the element takes the type of the head of its first substitution group

        if (typeReference != null) {
            typeReference.tryToResolve(compiler);
        } else if (substitutionGroupOwners != null) {
            // With no explicit type, the first head's type is adopted and stored as a synthetic
            // reference. That head is then not rechecked for derivation, because the type is
            // identical to the head's.
            ElementDecl head = (ElementDecl) PreparedSchema.validateReference(substitutionGroupOwners.get(0), compiler);
            SchemaType headType = head.getType();
            typeReference = new TypeReference(headType.getFingerprint(), getConfiguration(), this);
            typeReference.setTarget(headType);
            checkFirstSubstitutionGroup = false;
        }
        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler);
            if (!typeReference.isResolved()) {
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }

        SchemaType type = getType();
        if (type != null) {
            if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    result = ((UserComplexType) type).validate(compiler);
                }
            } else if (type.isSimpleType()) {
                SimpleType simpleType = (SimpleType) type;
                if (simpleType instanceof UserSimpleType) {
                    result = ((UserSimpleType) simpleType).validate(compiler);
                }
                // In XSD 1.0, an element of type xs:ID must not have a fixed or default value
                if (result && compiler.getLanguageVersion() == 10) {
                    if (getFixedValue() != null || getDefaultValue() != null) {
                        // The built-in base type is compared by fingerprint, so types derived from
                        // xs:ID are caught as well.
                        if (((SimpleType) type).getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                            compiler.error("An element of type xs:ID must have no fixed or default value", this);
                            result = false;
                        }
                    }
                }
            }

            // Check the fixed and default values

            if (getFixedValue() != null) {
                result &= validateSimpleValue(type, "fixed", compiler);
            }
            if (getDefaultValue() != null) {
                result &= validateSimpleValue(type, "default", compiler);
            }

            // Check all elements in the substitution group

            boolean first = true;
            // When the type was taken from the first head, only that head's derivation check is
            // skipped; later heads are still checked, and the one-group rule for 1.0 still applies.
            if (substitutionGroupOwners != null) {
                for (ComponentReference headRef : substitutionGroupOwners) {
                    if (checkFirstSubstitutionGroup || !first) {
                        ElementDecl head = (ElementDecl) PreparedSchema.validateReference(headRef, compiler);
                        SchemaType headType = head.getType();
                        try {
                            compiler.getConfiguration().checkTypeDerivationIsOK(type, headType, head.finalProhibitions);
                        } catch (SchemaException err) {
                            compiler.error("Element " + getDisplayName() +
                                    " cannot be in the substitution group of " + head.getDisplayName() +
                                    ". " + err.getMessage(), this);
                            result = false;
                        }
                    }
                    // Reports an error for each head after the first, but result is left
                    // unchanged.
                    if (compiler.getLanguageVersion() == 10 && !first) {
                        compiler.error("In XML Schema 1.0, an element can participate in one substitution group only", this);
                    }
                    first = false;
                }
            }
            // Check constraint references

            for (IdentityConstraintReference constraintRef : constraintRefs) {
                // The type-dependent checks for identity constraints are deferred to the compiler,
                // because the constraint targets may not be validated yet.
                compiler.addPendingTypeCheck(constraintRef, type);
            }
        }

        // Check type alternatives

        if (hasTypeAlternatives()) {
            for (TypeAlternative ta : getTypeAlternatives()) {
                SchemaType altType = ta.getSchemaType();
                if (altType instanceof UserDefinedType) {
                    result &= ((UserSchemaComponent)altType).validate(compiler);
                }
                // An alternative whose type is xs:error is exempt from the derivation check
                // against the declared type.
                if (altType != ErrorType.getInstance()) {
                    try {
                        compiler.getConfiguration().checkTypeDerivationIsOK(altType, type, finalProhibitions);
                    } catch (SchemaException err) {
                        compiler.error("Invalid alternative type. " + err.getMessage(), ta);
                        result = false;
                    }
                }
            }
        }

        // Check keys, keyrefs, and uniques referenced on this element declaration

        for (IdentityConstraintReference icr : constraintRefs) {
            icr.tryToResolve(compiler);
            if (!icr.isResolved()) {
                compiler.error("Cannot resolve integrity constraint reference " +
                        compiler.getNamePool().getDisplayName(icr.getFingerprint()), this);
                // An unresolved constraint returns false straight away, without setting the
                // validation status to INVALID, so the status stays at VALIDATING.
                return false;
            }
            IdentityConstraint ic = icr.getTarget();
            switch (icr.getExpectedKindOfConstraint()) {
                case StandardNames.XS_KEY:
                    if (!(ic instanceof Key)) {
                        compiler.error("Target of xs:key reference must be an xs:key element", icr);
                        result = false;
                    }
                    break;
                case StandardNames.XS_KEYREF:
                    if (!(ic instanceof KeyRef)) {
                        compiler.error("Target of xs:keyref reference must be an xs:keyref element", icr);
                        result = false;
                    }
                    break;
                case StandardNames.XS_UNIQUE:
                    if (!(ic instanceof Unique)) {
                        compiler.error("Target of xs:unique reference must be an xs:unique element", icr);
                        result = false;
                    }
                    break;
            }
        }


        setValidationStatus(result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return result;
    }

    /**
     * Ask whether this element declaration is validly substitutable for another element
     * declaration.
     * @param other the element for which this element declaration should be substitutable
     * @return null if the declaration is validly substitutable; otherwise a message
     * explaining the reason for non-substitutability
     */

    private String isValidlySubstitutable(ElementDecl other) {
        // Read from the head before the identity check; bit DERIVE_BY_SUBSTITUTION is the value
        // that serialize writes out as "substitution".
        int block = other.getBlock();
        if (this == other) {
            return null;
        }
        if ((block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
            return "substitution has been blocked";
        }
        // Check that this type is in the substitution group of the other type
        boolean found = false;
        Set<ElementDecl> unsearched = new HashSet<ElementDecl>(4);
        unsearched.add(this);
        // Breadth-first search upward through the heads, starting from this element. Elements are
        // not remembered once removed, so a cyclic group could revisit them; lookForCycles is what
        // rules out such cycles.
        while (!unsearched.isEmpty()) {
            if (unsearched.contains(other)) {
                found = true;
                break;
            }
            ElementDecl first = unsearched.iterator().next();
            unsearched.remove(first);
            unsearched.addAll(first.getSubstitutionGroupOwners());
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }
        // check that substitution has not been blocked by derivation
        int actualDerivations = 0;
        int prohibitedDerivations = block;
        SchemaType t = getType();
        // Walks up the base types until reaching the head's type or xs:anyType, collecting the
        // derivation methods actually used. The block flags of each base type reached are added to
        // the head's own block.
        while (t != null && t != AnyType.getInstance() && !t.isSameType(other.getType())) {
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            prohibitedDerivations |= t.getBlock();
        }
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }
        return null;
    }

    private boolean validateSimpleValue(SchemaType type, String property, SchemaCompiler compiler) throws SchemaException {
        SimpleType simpleType;
        if (type.isSimpleType()) {
            simpleType = (SimpleType) type;
        } else if (((ComplexType) type).isSimpleContent()) {
            simpleType = ((ComplexType) type).getSimpleContentType();
        } else if (((ComplexType) type).isMixedContent()) {
            if (!((ComplexType) type).isEmptiable()) {
                compiler.error("An element with mixed content may have a " + property + " value only if its type is emptiable", this);
                return false;
            }
            // Mixed content that is emptiable is checked as a plain string.
            simpleType = BuiltInAtomicType.STRING;
        } else {
            compiler.error("An element with a " + property + " value must have simple or mixed content", this);
            return false;
        }
        // Every branch above either assigns a non-null type or returns early.
        assert simpleType != null;


        String val;
        if (property.equals("fixed")) {
            val = getFixedValue().getStringValue();
        } else {
            val = getDefaultValue();
        }

        try {
            if (simpleType instanceof SimpleTypeDefinition) {
                boolean result = ((SimpleTypeDefinition) simpleType).validate(compiler);
                if (!result) {
                    return false;
                }
                simpleType = ((SimpleTypeDefinition) simpleType).getSimpleType();
            }
            if (property.equals("fixed")) {
                if (!makeFixedValueTyped(val, simpleType, compiler)) {
                    return false;
                }
                return true;
            } else {
                // default value
                String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(), val).toString();
                ValidationFailure err = simpleType.validateContent(val, namespaceResolver, compiler.getConfiguration().getConversionRules());
                if (err != null) {
                    compiler.error("The " + Err.wrap(property, 2) + " value " + Err.wrap(val, 4) +
                            " does not not conform to the element's content type: " + err.getMessage(), this);
                    return false;
                } else {
                    setDefaultValue(nval);
                    return true;
                }
            }
        } catch (ValidationException err) {
            compiler.error("The " + Err.wrap(property, 2) + " value " + Err.wrap(val, 4) +
                    " does not not conform to the element's content type", this);
            return false;
        }
    }

    private boolean makeFixedValueTyped(String val, SimpleType simpleType, SchemaCompiler compiler) throws SchemaException, ValidationException {
        ConversionRules rules = getConfiguration().getConversionRules();
        // The typed value is built from the normalized text, while validation uses the raw text. A
        // failure during typing surfaces as ValidationException, which the caller reports.
        String nval = Whitespace.applyWhitespaceNormalization(simpleType.getWhitespaceAction(), val).toString();
        ValidationFailure err = simpleType.validateContent(val, namespaceResolver, rules);
        if (err != null) {
            compiler.error("The fixed value " + Err.wrap(val, 4) +
                    " does not not conform to the element's content type: " + err.getMessage(), this);
            return false;
        }

        // This replaces the fixed value with a typed one, which also recomputes its lexical form
        // and comparable.
        setFixedValue(simpleType.getTypedValue(nval, namespaceResolver, rules));
        return true;
    }

    /**
     * Fixup the substitution group of this element declaration: check that every head
     * is declared, and look for cycles.
     *
     * @param compiler for error reporting
     */

    protected void fixupSubstitutionGroup(SchemaCompiler compiler)
            throws SchemaException {
        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                ElementDecl head = (ElementDecl) PreparedSchema.validateReference(headRef, compiler);
                if (head == null) {
                    String err = "Element " + Err.wrap(compiler.getNamePool().getDisplayName(headRef.getFingerprint()), 1) + " is referenced as head of a substitution group for " + Err.wrap(getDisplayName()) + ", but is not declared in the schema";
                    throw new SchemaException(err);
                }
            }
            lookForCycles(new Stack(), compiler);
        }
    }

    /**
     * Test whether this is the same declaration as another element declaration.
     * @param other the other declaration
     * @return true if the two are the same
     */

    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) {
            return true;
        }
        if (getFingerprint() != other.getFingerprint()) {
            return false;
        }
        // generatedId must be set on this declaration whenever the fingerprints match; there is no
        // null check here.
        if (!generatedId.equals(other.generatedId)) {
            return false;        // include this condition to get finer-grained analysis
        }
        if (getBlock() != other.getBlock()) {
            return false;
        }
        if (getSubstitutionGroupExclusions() != other.getSubstitutionGroupExclusions()) {
            return false;
        }
        // The types are compared only when both declarations have a type reference. If either
        // lacks one, the type is not part of the comparison.
        if (typeReference != null && other.typeReference != null) {
            if (typeReference.isAnonymousType()) {
                if (!other.typeReference.isAnonymousType()) {
                    return false;
                }
                // else fall through (we already know the generated id's are the same)
            } else {
                if (typeReference.getFingerprint() != other.typeReference.getFingerprint()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Test whether the element declaration has the same type table as another element declaration.
     * @param other the other declaration
     * @return true if the two are the same
     */

    public boolean hasSameTypeTable(ElementDecl other) {
        if (isSameDeclaration(other)) {
            return true;
        }

        // Both have no type alternatives:

        if (typeAlternatives == null && other.typeAlternatives == null) {
            return true;
        }

        // One but not both have type alternatives:

        if (typeAlternatives == null || other.typeAlternatives == null) {
            return false;
        }

        // Both have type alternatives, so we do a profoundly deep comparison:

        // Compare the number of alternatives:
        if (typeAlternatives.size() != other.typeAlternatives.size()) {
            return false;
        }
        // Compare the default type
        if (!getType().isSameType(other.getType())) {
            return false;
        }

        // Compare each type alternative:
        for (int i=0; i<typeAlternatives.size(); i++) {
            TypeAlternative a0 = typeAlternatives.get(i);
            TypeAlternative a1 = other.typeAlternatives.get(i);
            XPathExpression c0 = a0.getCondition();
            XPathExpression c1 = a1.getCondition();
            if ((c0 == null) != (c1 == null)) {
                return false;
            }
            if (c0 != null) {
                if (!c0.getInternalExpression().equals(c1.getInternalExpression())) {
                    return false;
                }
            }
            if (!a0.getDefaultElementNamespace().equals(a1.getDefaultElementNamespace())) {
                return false;
            }
            if (!a0.getBaseURI().equals(a1.getBaseURI())) {
                return false;
            }
            if (!a0.getSchemaType().isSameType(a1.getSchemaType())) {
                return false;
            }
            // Each pair of alternatives needs the same prefix set and the same URI for every
            // prefix. The prefixes of a1 must all appear in a0's set, and each prefix of a0 must
            // map to the same URI in both contexts.
            Set<String> prefixes0 = new HashSet<String>();
            for (Iterator<String> it = a0.getNamespaceContext().iteratePrefixes();
                 it.hasNext(); ) {
                prefixes0.add(it.next());
            }
            for (Iterator<String> it1 = a1.getNamespaceContext().iteratePrefixes();
                 it1.hasNext(); ) {
                String prefix = it1.next();
                if (!prefixes0.contains(prefix)) {
                    return false;
                }
            }
            for (String p : prefixes0) {
                if (!a0.getNamespaceContext().getURIForPrefix(p, false).equals(a1.getNamespaceContext().getURIForPrefix(p, false))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get a name identifying the kind of object, for diagnostics
     *
     * @return a string such as "ElementDeclaration name"
     */
    @Override
    public String toString() {
        return "ElementDeclaration " + getName();
    }

    /**
     * Serialize this schema component
     * @param serializer handles the actual serialization
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);

        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // A zero-length namespace means no namespace, so the attribute is omitted.
            if (getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        serializer.emitAttribute("type", serializer.getTypeLink(getType()));

        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }

        if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }

        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");

        // The block property uses the same bits as final, with DERIVE_BY_SUBSTITUTION added for
        // substitution.
        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & SchemaType.DERIVATION_RESTRICTION) != 0) {
                ex += (ex.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            if ((block & SchemaType.DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & SchemaType.DERIVATION_RESTRICTION) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "restriction";
            }
            if ((block & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");

        if (substitutionGroupOwners != null) {
            for (ComponentReference headRef : substitutionGroupOwners) {
                serializer.startElement("substitutionGroupAffiliation");
                serializer.emitAttribute("ref", serializer.getId(headRef.getTarget(), false));
                serializer.endElement();
            }
        }

        if (hasTypeAlternatives()) {
            for (TypeAlternative alt : getTypeAlternatives()) {
                alt.serialize(serializer);
            }
        }

        for (IdentityConstraintReference icr : getIdentityConstraints()) {
            serializer.startElement("identityConstraint");
            serializer.emitAttribute("ref", serializer.getId(icr.getTarget(), false));
            serializer.endElement();
        }

        if (getFixedValue() != null) {
            serializer.startElement("fixed");
            serializer.emitTypedValue(getFixedValue());
            serializer.endElement();
        }

        serializer.endElement();

    }

    /**
     * Make a function that delivers the schema component as an XDM function item
     * (part of the saxon:schema-component() function).
     *
     * @return the function item
     */
    public FunctionItem getComponentAsFunction() {

        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Element Declaration");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ElementDecl.this);
                } else if (key.equals("name")) {
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(getTargetNamespace());
                } else if (key.equals("type definition")) {
                    return UserSchemaComponent.componentAsFunction(getType());
                } else if (key.equals("type table")) {
                    if (hasTypeAlternatives()) {

                        Callable typeTable = new Callable() {
                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String key = arguments[0].head().getStringValue();
                                if (key.equals("class")) {
                                    return new StringValue("Type Table");
                                } else if (key.equals("alternatives")) {
                                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                                    for (TypeAlternative ta : getTypeAlternatives()) {
                                        list.add(ta.getComponentAsFunction());
                                    }
                                    return SequenceExtent.makeSequenceExtent(list);
                                } else if (key.equals("default type definition")) {
                                    // The last entry of the alternatives list is given as the
                                    // default type definition.
                                    return typeAlternatives.get(typeAlternatives.size()-1).getComponentAsFunction();
                                }
                                return EmptySequence.getInstance();
                            }

                        };
                        return new CallableFunctionItem(null, 1, typeTable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                    } else {
                        return EmptySequence.getInstance();
                    }
                } else if (key.equals("scope")) {

                    Callable scopeFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = ((StringValue) arguments[0].head()).getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Scope");
                            } else if (key.equals("variety")) {
                                return new StringValue(isGlobal() ? "global" : "local");
                            } else if (key.equals("parent")) {
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                } else if (getContainingComplexType() != null) {
                                    return getContainingComplexType().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunctionItem(null, 1, scopeFunction, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("value constraint")) {
                    if (getFixedValue() == null && getDefaultValue() == null) {
                        return EmptySequence.getInstance();
                    }
                    Callable constraintFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Value Constraint");
                            } else if (key.equals("variety")) {
                                return new StringValue(getFixedValue() != null ? "fixed" : "default");
                            } else if (key.equals("value")) {
                                return (getFixedValue() == null ? new StringValue(getDefaultValue()) : getFixedValue());
                            } else if (key.equals("lexical form")) {
                                return (getFixedValue() == null ?
                                        new StringValue(getDefaultValue()) :
                                        new StringValue(getFixedValue().getStringValueCS()));
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunctionItem(null, 1, constraintFunction, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                } else if (key.equals("nillable")) {
                    return BooleanValue.get(isNillable());
                } else if (key.equals("identity-constraint definitions")) {
                    List<FunctionItem> constraints = new ArrayList<FunctionItem>();
                    for (IdentityConstraintReference ic : getIdentityConstraints()) {
                        constraints.add(ic.getTarget().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(constraints);
                } else if (key.equals("substitution group affiliations")) {
                    List<FunctionItem> groups = new ArrayList<FunctionItem>();
                    for (ElementDecl decl : getSubstitutionGroupOwners()) {
                        groups.add(decl.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(groups);
                } else if (key.equals("substitution group exclusions")) {
                    List<StringValue> exclusions = new ArrayList<StringValue>();
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions.add(new StringValue("extension"));
                    }
                    if ((getSubstitutionGroupExclusions() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions.add(new StringValue("restriction"));
                    }
                    return SequenceExtent.makeSequenceExtent(exclusions);
                } else if (key.equals("disallowed substitutions")) {
                    List<StringValue> exclusions = new ArrayList<StringValue>();
                    if ((getBlock() & SchemaType.DERIVATION_EXTENSION) != 0) {
                        exclusions.add(new StringValue("extension"));
                    }
                    if ((getBlock() & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        exclusions.add(new StringValue("restriction"));
                    }
                    if ((getBlock() & SchemaType.DERIVE_BY_SUBSTITUTION) != 0) {
                        exclusions.add(new StringValue("substitution"));
                    }
                    return SequenceExtent.makeSequenceExtent(exclusions);
                } else if (key.equals("abstract")) {
                    return BooleanValue.get(isAbstract());
                }
                return EmptySequence.getInstance();
            }

        };

        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Test whether this object is equal to another
     * @param other the other object
     * @return true if the other object is an equivalent element declaration
     */

    @Override
    public boolean equals(Object other) {
        // This is consistent with hashCode, since both are built only from fingerprints.
        // Declarations that differ in nillability, default or fixed value can therefore still be
        // equal.
        if (!(other instanceof ElementDecl)) {
            return false;
        }
        ElementDecl e2 = (ElementDecl) other;
        return getFingerprint() == e2.getFingerprint() &&
                getTypeFingerprint() == e2.getTypeFingerprint() &&
                getBlock() == e2.getBlock() &&
                getSubstitutionGroupExclusions() == e2.getSubstitutionGroupExclusions();
    }

    /**
     * Get the hash code of this object, consistent with the notion of equality
     * @return the hash code
     */

    @Override
    public int hashCode() {
        // Shifts the type fingerprint left by 10 before XOR so that it does not cancel the element
        // fingerprint; for example, element 5 with type 5 gives 5 ^ 5120 = 5125. With no type the
        // value is -1 << 10, which sets all the high bits.
        return getFingerprint() ^ (getTypeFingerprint() << 10);
    }

}
