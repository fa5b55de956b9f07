package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AssertionFacet;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.FractionDigitsFacet;
import com.welromex.schema.MaxExclusiveFacet;
import com.welromex.schema.MaxInclusiveFacet;
import com.welromex.schema.MinExclusiveFacet;
import com.welromex.schema.MinInclusiveFacet;
import com.welromex.schema.PatternFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.TotalDigitsFacet;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * Represents a user-defined simple type definition in the input schema template.
 */

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent
{
	private boolean isSimpleContent = false;
	private TypeReference itemTypeReference = null;
	private List<TypeReference> members = null;
	private UserSimpleType simpleType = null;
	private boolean makingSimpleType = false;

	/**
	 * Constructor
	 * @param config The Saxon configuration
	 */
	public SimpleTypeDefinition(EnterpriseConfiguration config)
    {
        setConfiguration(config);
    }

	/**
	 * Set a reference to the item type of the type being defined (used when the type is a list type)
	 * @param itemType A reference to the specified type
	 */

	public void setItemTypeReference(TypeReference itemType)
	{
		itemTypeReference = itemType;
	}

	/**
	 * Ask whether this is an atomic type
	 * @return true if the type is an atomic type (it might be either the xs:anyAtomicType, or a UserAtomicType,
	 * or it might turn out to be a built-in type)
	 */
    @Override
    public boolean isAtomicType()
    {
    	return !isListType() && !isUnionType();
    }

    /**
     * Ask whether this is a ListType
     * @return true if this is a ListType
     */
    @Override
    public boolean isListType()
    {
    	return (itemTypeReference != null) ||
                (getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION && getBaseTypeReference() != null &&
                	 ((SimpleType)getBaseType()).isListType());
    }

    /**
     * Ask whether this is a Union type
     * @return true if this is a union type
     */
    @Override
    public boolean isUnionType()
    {
    	return (members != null) ||
               (getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION && getBaseTypeReference() != null &&
    			((SimpleType)getBaseType()).isUnionType());
    }

    /**
     * Set whether this named or anonymous type is a simple content type
     * @param b True if this is a simple content type
     */

    public void setIsSimpleContent(boolean b)
    {
    	isSimpleContent = b;
    }

    /**
     * Add a member type to a union type
     * @param memberType - a reference to the member type being added
     */

    public void addMemberType(TypeReference memberType)
    {
        if (members==null) {
            members = new ArrayList<TypeReference>(5);
        }
        members.add(memberType);
    }

    /**
	 * Get the underlying SimpleType (after fixup has been completed)
	 * @return the underlying SimpleType: a UserAtomicType, or UserListType, or UserUnionType
	 */

	public UserSimpleType getSimpleType()
	{
		return simpleType;
	}

	/**
	 * Fixup a schema component
	 * @param compiler The SchemaCompiler that is tracking details of schema compilation. Used to add any error messages.
     * @return  true if fixup() completed without errors
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException
    {
        // guard against multiple fixup calls: only a component with status 0 (not yet fixed up) is processed;
        // 2 = in progress, 3 = done, 4 = failed
        if (getFixupStatus()!=0) return true;
        // Marks fixup as in progress before any reference is resolved, so a cycle that leads back
        // to this type returns early (status no longer 0) instead of recursing forever.
        setFixupStatus(2);

        if (getBaseTypeReference() == null)
        {
           // With no explicit base, the base defaults to xs:anySimpleType: the reference uses
           // its fingerprint and its target is set at once, so it counts as already resolved.
           TypeReference  ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, null, this);
           ref.setTarget(AnySimpleType.getInstance());
           setBaseTypeReference(ref);
        }

        TypeReference baseRef = getBaseTypeReference();
        // A resolved base reference skips this block, so no complex-type checks are made for it.
        if (baseRef != null && !baseRef.isResolved())
        {
    		// A null result means the reference could not be resolved; that is treated as a
    		// failure of this type.
    		SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
        	if (typeDef==null) {
                setFixupStatus(4);
                return false;
            }


            if (typeDef instanceof UserSchemaComponent)
            {
                boolean b = ((UserSchemaComponent)typeDef).fixup(compiler);
                if (!b)
                {
                    setFixupStatus(4);
                    return false;
                }
                // The reference is retargeted from the definition to its built UserSimpleType, so
                // later getTarget() calls see the implementing type. If the definition has not
                // built one yet (its fixup is still in progress), the reference keeps pointing at
                // the definition.
                if (typeDef instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (s != null) {
                        baseRef.setTarget(s);
                    }
                }
    	    	else if (typeDef.isComplexType())
                {
                	// A complex base is allowed only while building the simple content of a
                	// complex type, and only if that base has simple content itself.
                	if (!isSimpleContent){
                            compiler.error("A simple type cannot have a complex type " + Err.wrap(typeDef.getDescription()) + " as its base type", this);
                            setFixupStatus(4);
                            return false;
                    }
                    else if (!((ComplexType)typeDef).isSimpleContent()){
                            compiler.error("A complex type with simple content " + Err.wrap(typeDef.getDescription()) + " cannot have a type with complex content as its base type", this);
                            setFixupStatus(4);
                            return false;
                    } else if (typeDef instanceof UserComplexType){
                            TypeReference ref =
                                    ((UserComplexType)typeDef).getSimpleContentTypeReference();
                            if (ref != null)
                            {
                                PreparedSchema.validateReference(ref, compiler);
                                if (!ref.isResolved())
                                {
                                    setFixupStatus(4);
                                    return false;
                                }
                            }
                            // This replaces the base reference that was resolved above, so later
                            // code derives from the content type and not from the complex type.
                            setBaseTypeReference(ref);
                    }
                }
            }
        }
        // The item type is resolved and fixed up before this type's object is built, because
        // makeSimpleTypeObject reads itemTypeReference.getTarget() and casts it to SimpleType.
        if (itemTypeReference != null)
        {
            SchemaType type = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
            if (type==null) {
                setFixupStatus(4);
                return false;
            }

            if (type instanceof UserSchemaComponent) {
                boolean r = ((UserSchemaComponent)type).fixup(compiler);
                if (!r) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    SchemaType s = ((SimpleTypeDefinition)type).getSimpleType();
                    if (s != null) {
                        itemTypeReference.setTarget(s);
                    }
                }
                else if (type.isComplexType()) {
                    compiler.error("A list type cannot have a complex type " + Err.wrap(type.getDescription()) + " as its item type", this);
                    setFixupStatus(4);
                    return false;

                }
            }
        }
        // Every member is resolved and fixed up before the union is built. The first failing
        // member stops the loop and marks this type failed.
        if (members != null)
        {
            Iterator iter = members.iterator();
            while (iter.hasNext ()){
                TypeReference o = (TypeReference)iter.next();

                SchemaType typeDef =  (SchemaType)PreparedSchema.validateReference(o, compiler);
                if (typeDef==null) {
                    setFixupStatus(4);
                    return false;
                }

                // Only SimpleTypeDefinition members are fixed up here; other resolved targets are
                // left as they stand unless they are complex types.
                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean b = ((SimpleTypeDefinition)typeDef).fixup(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    SchemaType s = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (s != null) {
                        o.setTarget(s);
                    }
                }
                else if (typeDef.isComplexType())
                {
                    compiler.error("A member of a union type cannot be a complex type " + typeDef.getDescription(), this);
                    setFixupStatus(4);
                    return false;
                }

            }
        }
        boolean result = makeSimpleTypeObject(compiler);
        if (result) {
            setFixupStatus(3);
            return true;
        } else {
            setFixupStatus(4);
            // A failed build also marks the validation status invalid, so validateContent reports a
            // ValidationFailure instead of throwing.
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
    }

    /**
     * Construct the simpleType object that will be the underlying implementation of this user simpleType definition.
     * This will be a UserAtomicType, a UserListType, or a UserUnionType, depending on the kind of simple type being
     * defined.
    */

    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException {

        if (getDerivationMethod() == SchemaType.DERIVATION_LIST) {
            boolean b = checkFacetsForListType(compiler);
            if (!b) {
                setFixupStatus(4);
                return false;
            }
            SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(SchemaType.DERIVATION_LIST)) {
                compiler.error("The item type of the list type " + getDescription() + " disallows derivation by list", this);
                setFixupStatus(4);
                return false;
            }
            if (itemType instanceof ListType) {
                compiler.error("The item type of the list type " + getDescription() + " is itself a list type", this);
                setFixupStatus(4);
                return false;
            }
            if (itemType==BuiltInAtomicType.ANY_ATOMIC || itemType==AnySimpleType.getInstance()) {
                compiler.error("The item type of the list type " + getDescription() + " must not be xs:anySimpleType or xs:anyAtomicType", this);
                setFixupStatus(4);
                return false;
            }
            UserListType list = new UserListType(getConfiguration());
            list.setBaseTypeReference(getBaseTypeReference());
            list.setItemTypeReference(itemTypeReference);
            list.setDerivationMethod(getDerivationMethod());
            list.setNameCode(getNameCode());
            list.setFacetList(getLocalFacetList());
            list.convertFacetValues();
            list.setFinalProhibitions(finalProhibitions);
            list.setSystemId(getSystemId());
            list.setLineNumber(getLineNumber());
            list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            list.setExtendedTypes(extendedTypes);
            list.setRedefinitionLevel(getRedefinitionLevel());
            list.setSchemaDocumentURI(getSchemaDocumentURI());
            simpleType = list;

        } else if (getDerivationMethod() == SchemaType.DERIVATION_UNION) {
            if (members == null) {
                // An absent member list is treated the same as an empty one, so both give the "no
                // members" error below.
                members = Collections.emptyList();
            }
            if (members.isEmpty()) {
                compiler.error("The union type " + getDescription() + " has no members", this);
                setFixupStatus(4);
                return false;
            }
            for (TypeReference ref : members) {
                SimpleType mem = (SimpleType)ref.getTarget();
                if (!mem.allowsDerivation(SchemaType.DERIVATION_UNION)) {
                    compiler.error("The member type " + mem.getDescription() + " of the type " + getDescription() + " disallows derivation by union", this);
                    setFixupStatus(4);
                    return false;
                }
            }
            // A facet failure for a list-derived type marks fixup as failed (status 4). This union
            // branch returns false without setting status 4; fixup() sets it afterwards.
            boolean b = checkFacetsForUnionType(compiler);
            if (!b) {
                return false;
            }
            UserUnionType union = new UserUnionType(getConfiguration());
            union.setBaseTypeReference(getBaseTypeReference());
            union.setMemberTypeReferences(members);
            union.setDerivationMethod(getDerivationMethod());
            union.setNameCode(getNameCode());
            union.setFacetList(getLocalFacetList());
            union.convertFacetValues();
            union.setFinalProhibitions(finalProhibitions);
            union.setSystemId(getSystemId());
            union.setLineNumber(getLineNumber());
            union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
            union.setExtendedTypes(extendedTypes);
            union.setRedefinitionLevel(getRedefinitionLevel());
            union.setSchemaDocumentURI(getSchemaDocumentURI());
            simpleType = union;

        } else { // derivation by restriction
            SchemaType base = getBaseType();
            if (!base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
                compiler.error("The base type of the type " + getDescription() + " disallows derivation by restriction", this);
                setFixupStatus(4);
                return false;
            }
            // if the base type is a user-defined type that has not yet been resolved, try resolving it now
            if (base instanceof SimpleTypeDefinition) {
                // The base may be a definition whose fixup is still in progress, for example when
                // the cycle guard above returned early, so its implementing type is built on
                // demand.
                if (((SimpleTypeDefinition)base).simpleType != null) {
                    base = ((SimpleTypeDefinition)base).simpleType;
                } else {
                    // A base already marked failed is not rebuilt; this type fails with it.
                    if (base.getValidationStatus() == SchemaComponent.INVALID || ((SimpleTypeDefinition)base).getFixupStatus() == 4) {
                        setFixupStatus(4);
                        return false;
                    }
                    // A base whose implementing type is already being built further up the call
                    // chain means the restriction is circular.
                    if (((SimpleTypeDefinition)base).makingSimpleType) {
                        compiler.error("The type " + getDescription() + " is derived by restriction from itself", this);
                        setFixupStatus(4);
                        return false;
                    }
                    // A base that could not be built, for example in a circular restriction,
                    // fails this type with it.
                    makingSimpleType = true;
                    try {
                        if (!((SimpleTypeDefinition)base).makeSimpleTypeObject(compiler)) {
                            setFixupStatus(4);
                            return false;
                        }
                    } finally {
                        makingSimpleType = false;
                    }
                    base = ((SimpleTypeDefinition)base).simpleType;
                }
            }

            // 573 is the fingerprint of xs:anySimpleType
            if (base != null && base.getFingerprint()==StandardNames.XS_ANY_SIMPLE_TYPE
                    && !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                // Cannot derive a redefinition of simple type by restricting xs:anySimpleType
                compiler.error("A simple type cannot be derived by restricting xs:anySimpleType", this);
                setFixupStatus(4);
                return false;
            }

            // 632 is the fingerprint of xs:anyAtomicType
            if (base != null && base.getFingerprint()==StandardNames.XS_ANY_ATOMIC_TYPE
                    && !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                // Cannot derive a redefinition of simple type by restricting xs:anyAtomicType
                compiler.error("A simple type cannot be derived by restricting xs:anyAtomicType", this);
                setFixupStatus(4);
                return false;
            }

            // When base is null or not a SimpleType, the facet checks and the list and union cases
            // are skipped, and the type falls through to the atomic case below.
            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType)base, compiler);
                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                }

                // A restriction of a list type is itself a list. It takes the base's item type:
                // the user item reference when the base is a UserListType, or otherwise a new
                // reference built from the built-in item type's fingerprint.
                if (base instanceof ListType || ((SimpleType) base).isListType()) {
                    boolean b = checkFacetsForListType(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserListType list = new UserListType(getConfiguration());
                    list.setBaseTypeReference(getBaseTypeReference());
                    if (base instanceof UserListType) {
                        list.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    } else {
                        list.setItemTypeReference(new TypeReference(((ListType)base).getItemType().getFingerprint(), compiler.getConfiguration(), this));
                    }
                    list.setDerivationMethod(getDerivationMethod());
                    list.setNameCode(getNameCode());
                    list.setFacetList(getLocalFacetList());
                    list.convertFacetValues();
                    list.setFinalProhibitions(finalProhibitions);
                    list.setSystemId(getSystemId());
                    list.setLineNumber(getLineNumber());
                    list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    list.setExtendedTypes(extendedTypes);
                    list.setRedefinitionLevel(getRedefinitionLevel());
                    list.setSchemaDocumentURI(getSchemaDocumentURI());
                    simpleType = list;

                } else if (base instanceof UserUnionType || ((SimpleType) base).isUnionType()) {
                    boolean b = checkFacetsForUnionType(compiler);
                    if (!b) {
                        setFixupStatus(4);
                        return false;
                    }
                    UserUnionType union = new UserUnionType(getConfiguration());
                    union.setBaseTypeReference(getBaseTypeReference());
                    if (base instanceof UserUnionType) {
                        union.setMemberTypeReferences(((UserUnionType)base).getMemberTypeReferences());
                    } else if (base instanceof SimpleTypeDefinition) {
                        union.setMemberTypeReferences(((SimpleTypeDefinition)base).members);
                    }
                    union.setDerivationMethod(getDerivationMethod());
                    union.setNameCode(getNameCode());
                    union.setFacetList(getLocalFacetList());
                    union.convertFacetValues();
                    union.setFinalProhibitions(finalProhibitions);
                    union.setSystemId(getSystemId());
                    union.setLineNumber(getLineNumber());
                    union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                    union.setExtendedTypes(extendedTypes);
                    union.setRedefinitionLevel(getRedefinitionLevel());
                    union.setSchemaDocumentURI(getSchemaDocumentURI());
                    simpleType = union;

                }
            }

            // If the base was neither a list nor a union, or was not a SimpleType, the restriction
            // is atomic.
            if (simpleType==null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());
                atomic.setNameCode(getNameCode());
                atomic.setFacetList(getLocalFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);
                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());
                atomic.setExtendedTypes(extendedTypes);
                atomic.setRedefinitionLevel(getRedefinitionLevel());
                atomic.setSchemaDocumentURI(getSchemaDocumentURI());
                simpleType = atomic;
            }
        }

        // Enumeration facets are merged and the extended facet list is computed after
        // construction, so any failure they record shows up in the validation status checked next.
        simpleType.mergeEnumerationFacets(compiler);
        simpleType.getExtendedFacetList();
        simpleType.setContextComponent(getContextComponent());

        // Success here sets status 3 directly. This matters because the method is also called on a
        // base definition from inside the restriction branch, outside its own fixup().
        if (simpleType.getValidationStatus() == SchemaComponent.INVALID){
            setFixupStatus(4);
            return false;
        } else {
            setFixupStatus(3);
            if (getName() == null) {
                // A type with no name is registered as anonymous in the super schema, so it is
                // still reachable without a name.
                getConfiguration().getSuperSchema().addAnonymousType(simpleType);
            }
            return true;
        }
    }

    /**
     * Check that the specified facets are allowed for a list type
     * @param compiler the schema compiler used to report errors
     * @return true if we're OK
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        // Value-range and digit facets are rejected on a list type. Length, pattern, enumeration
        // and other facets pass this check.
        List facets = getLocalFacetList();
        for (int i=0; i<facets.size(); i++) {
        	Facet f = (Facet)facets.get(i);
            Class name = f.getClass();
            if (name.equals(MaxExclusiveFacet.class) ||
                    name.equals(MaxInclusiveFacet.class) ||
                    name.equals(MinExclusiveFacet.class) ||
                    name.equals(MinInclusiveFacet.class) ||
                    name.equals(TotalDigitsFacet.class) ||
                    name.equals(FractionDigitsFacet.class)) {
                compiler.error("The " + f.getName() + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Only pattern, enumeration and assertion facets may appear on a union type. The first facet
     * of any other kind gives an error and stops the check.
     */
    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List<Facet> facets = getLocalFacetList();
        for (Facet f : facets) {
        	Class name = f.getClass();
            // The match is on exact classes, so a subclass of an allowed facet is rejected.
            if (!name.equals(PatternFacet.class) && !name.equals(EnumerationFacet.class) && !name.equals(AssertionFacet.class)) {
                compiler.error("The " + f.getName() + " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Each local facet checks itself against the base. The first facet that throws stops the loop,
     * and the caller reports the exception's message.
     */
    private void checkFacetsForRestrictedType(SimpleType base, SchemaCompiler compiler) throws SchemaException, ValidationException {
        List<Facet> facets = getLocalFacetList();
        for (Facet f : facets) {
            f.checkFacetRestriction(this, base, compiler);
        }
    }

    /**
	 * Check that all elements and attributes are valid
	 * @param compiler The SchemaCompiler that is tracking details of schema compilation. Used to add any error messages.
     * @return  true if validate() completed without errors
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException
    {
         // Validation is delegated to the built type. Before a successful fixup there is nothing
         // to validate, and the result is false.
         if (simpleType != null) {
             return simpleType.validate(compiler);
         } else {
             return false;
         }
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        if (simpleType != null) {
             return simpleType.getTypedValue(value, resolver, rules);
         } else {
             // Typed values exist only after fixup has built the implementing type. Calling this
             // earlier throws an unchecked exception.
             throw new UnsupportedOperationException(getUnresolvedMessage());
         }
    }

    public boolean isBuiltInType() {
        // Always false: a definition read from the schema document is never a built-in type, even
        // if it resolves to one.
        return false;
    }

    public boolean isNamespaceSensitive() {
      // Always throws, even after fixup. Callers are expected to ask the built type from
      // getSimpleType() instead.
      throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Validate a string against the type.
     *
     * @param value    The string to be validated
     * @param nsResolver provides the mapping for namespace prefixes
     * @param rules    The conversion rules for the Configuration
     *
     * @return null if validation is successful; return a ValidationFailure object describing the problem if not.
     */
    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // A definition whose fixup failed gives a ValidationFailure. One that has simply not been
        // fixed up yet throws.
        if (simpleType != null) {
             return simpleType.validateContent(value, nsResolver, rules);
        } else if (getValidationStatus()==SchemaComponent.INVALID) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException(getUnresolvedMessage());
        }
    }

    /**
     * Output diagnostic explanation of a type to a supplied destination
     * @param serializer The serializer that generates text to a specified output destination
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) {
        // Always throws. Serialization is expected to go through the built type, not this
        // definition.
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    /**
     * Display the variety (for diagnostics and tracing)
     * @param serializer The SchemaModelSerializer for the output destination
     */
    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException(getUnresolvedMessage());
    }

    private String getUnresolvedMessage() {
        // The message includes the fingerprint and Clark name to identify which definition was
        // used before it was resolved.
        return "SimpleTypeDefinition " + this + " should have been resolved by now (" + getDescription() + ") #" +
                getFingerprint() + ": " + getNamePool().getClarkName(getFingerprint());
    }

}
