package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.schema.fsa.AutomatonState;
import com.welromex.schema.fsa.CountingState;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.FiniteStateMachine;
import com.welromex.schema.fsa.NonDeterminizedState;
import com.welromex.schema.fsa.State;
import com.welromex.schema.fsa.SuffixState;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * This class represents an XML Schema complex type.
 * <p>A complex type is defined either implicitly in an element declaration or
 * an element reference in the schema document, or else explicitly
 * in a complexType definition.</p>
 *
 * @see net.sf.saxon.type.SchemaType
 */

public class UserComplexType extends UserDefinedType implements
        ComplexType, UserSchemaComponent, SerializableSchemaComponent
{
    private boolean debug = false;  // saxon:debug

    /**
     * Content variety code: VARIETY_EMPTY, VARIETY_SIMPLE, VARIETY_ELEMENT_ONLY or VARIETY_MIXED.
     * It can change during validation. An element-only type with no effective content is
     * downgraded to VARIETY_EMPTY. An empty extension of a mixed base is upgraded to VARIETY_MIXED.
     */
    private int variety;

    private boolean isAbstract = false;
    private boolean allContent = false;
    private AttributeGroupDecl attributes = null;
    /**
     * Starts as null and is built lazily by makeCombinedAttributeGroup. getCombinedAttributeGroup
     * throws until that has run, so callers must build it first.
     */
    private AttributeGroupDecl extendedAttributes = null; // attributes including those on the base type
    private int block = 0;
    private TypeReference simpleContentTypeRef = null; // item type if variety=simple
    private Particle particle;    // content model if variety=element-only || variety=mixed
    /**
     * The effective content model, including content inherited by extension. It is cached by
     * makeExtendedParticle and returned by getParticle. While it is null, the type reports no
     * particle even when the local particle is set.
     */
    private Particle extendedParticle = null;
    private boolean restricted = false;
    /**
     * Replaced by a determinized machine in compile(). Code that caches a reference to the machine
     * before compilation will keep the nondeterministic one.
     */
    private FiniteStateMachine machine = new FiniteStateMachine(this, false);
    private boolean compiled = false;
    private Set<Assertion> assertions;
    private Wildcard openContentWildcard;
    /**
     * OPEN_CONTENT_ABSENT means absent, OPEN_CONTENT_NONE none, OPEN_CONTENT_INTERLEAVE interleave,
     * OPEN_CONTENT_SUFFIX suffix. setOpenContentWildcard and getOpenContentModeString use the same
     * mapping.
     */
    private int openContentMode = ComplexType.OPEN_CONTENT_ABSENT;
    private boolean openContentAppliesToEmpty;
    private IntHashMap<SchemaType> contextDeterminedTypesForElements;
    private IntHashMap<SimpleType> contextDeterminedTypesForAttributes;
    /**
     * XSD version times ten, so 10 means XSD 1.0. It is overwritten by validate() and elaborate()
     * from the compiler's setting.
     */
    private int xsdVersion = 10;

    /**
     * Constructor for a complex type
     */

    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        // The configuration must be set before the attribute group is created, because that group
        // is built from the same configuration.
        setConfiguration(config);
        setLocator(locator);
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }

    /* What kind of content does this complex type have? Returns VARIETY_EMPTY,
     * VARIETY_SIMPLE, VARIETY_ELEMENT_ONLY or VARIETY_MIXED
     */

    public int getVariety() {
        return variety;
    }

    /**
     * Get the name of this type in EQName format, that is Q{uri}local
     *
     * @return the name of the type as a string
     */

    public String getEQName() {
        // An anonymous or no-namespace type still yields a string of the form Q{...}local, built
        // from whatever getTargetNamespace and getName return.
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Get the version of XSD being used, as an integer (10 for XSD 1.0). The value
     * is taken from the schema compiler when the type is validated or elaborated.
     */

    public int getLanguageVersion() {
        return xsdVersion;
    }

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    /**
     * Add an attribute use to the type
     *
     * @param use the attribute use to be added
     */

    public void addAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
    }

    /**
     * Only for types whose combined attribute group is being built directly, without
     * makeCombinedAttributeGroup. Once it is non-null, the lazy builder returns immediately and
     * never merges base attributes.
     */
    public void setEmptyCombinedAttributeGroup() {
        extendedAttributes = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * Requires setEmptyCombinedAttributeGroup to have been called first, otherwise
     * extendedAttributes is null. The use goes into both the local and the combined group, so it
     * is seen whether or not inheritance is considered.
     */
    public void addNonInheritedAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
        extendedAttributes.addAttributeUse(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroupRef) {
        attributes.addAttributeGroupReference(attrGroupRef);
    }

    /**
     * Get the attribute group used by this complex type
     */

    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    /**
     * Throws rather than building lazily, because building needs a compiler and can report errors.
     */
    public AttributeGroupDecl getCombinedAttributeGroup() {
        if (extendedAttributes == null) {
            throw new IllegalStateException("Extended attribute group has not been computed");
        }
        return extendedAttributes;
    }

    /**
     * Build a composite attribute group, including both local attributes and inherited attributes (for complexType
     * definitions using derivation by extension)
     */

    private boolean makeCombinedAttributeGroup(SchemaCompiler compiler)
        throws net.sf.saxon.type.SchemaException {
        if (extendedAttributes != null) {
            return true;
        }

        // Any derivation method other than extension takes the restriction branch.
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {

            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }

            SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                // A simple base contributes no attributes, so the local group is shared rather
                // than copied. Later additions to either group affect both.
                extendedAttributes = attributes;
                return true;
            } else if (base instanceof UserComplexType) {
                // The base's combined group must exist before it is read on the next lines.
                // Recursion up the base chain terminates because lookForCycles rejects circular
                // bases.
                boolean result = ((UserComplexType) base).makeCombinedAttributeGroup(compiler);
                if (!result) {
                    return false;
                }
                extendedAttributes = new AttributeGroupDecl(getConfiguration());
                extendedAttributes.setLocator(this);
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);
                }

                // now handle wildcards

                AttributeWildcard baseWild = baseAtts.getAttributeWildcard(compiler);
                AttributeWildcard thisWild = attributes.getAttributeWildcard(compiler);
                if (baseWild != null) {
                    if (thisWild != null) {
                        Wildcard union = Wildcard.makeUnion(thisWild.getWildcard(), baseWild.getWildcard(), getNamePool());
                        // Wildcard union may be inexpressible, for example when two different
                        // not-namespace wildcards are combined. In that case the derived type's
                        // own wildcard is kept as it stands.
                        AttributeWildcard newawc = union.isInexpressible() ? thisWild : new AttributeWildcard(union);
                        extendedAttributes.setAnyAttribute(newawc);
                    } else {
                        extendedAttributes.setAnyAttribute(baseWild);
                    }
                } else {
                    extendedAttributes.setAnyAttribute(thisWild);
                }
            } else {
                // The base is a complex type other than UserComplexType, such as xs:anyType, so
                // only the local attributes apply.
                extendedAttributes = attributes;
            }

            return true;

        } else {
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }
            SchemaType base = getBaseType();
            extendedAttributes = new AttributeGroupDecl(getConfiguration());
            extendedAttributes.setLocator(this);
            // The map is keyed by attribute fingerprint, so a local use with the same name
            // replaces the inherited one. Iteration order of the result follows the hash map, not
            // the declaration order.
            IntHashMap<AttributeUse> map = new IntHashMap<AttributeUse>(20);
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    // ignore prohibited attributes coming from the base type
                    if (!att.isProhibited()) {
                        map.put(att.getFingerprint(), att);
                    }
                }
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    int key = att.getFingerprint();
                    AttributeUse old = map.get(key);
                    if (old != null) {
                        // prohibition overrides any base attribute use
                        if (att.isProhibited()) {
                            map.remove(key);
                        } else {
                            map.put(key, att);
                        }
                    } else {
                        map.put(key, att);
                    }
                }
                Iterator iter2 = map.valueIterator();
                while (iter2.hasNext()) {
                    extendedAttributes.addAttributeUse((AttributeUse) iter2.next());
                }

                // the attribute wildcard is taken from the derived type, not from the base type

                AttributeWildcard wat = getAttributeGroup().getAttributeWildcard(compiler);
                if (wat != null) {
                    extendedAttributes.setAnyAttribute(wat);
                }

            } else {
                extendedAttributes = attributes;
            }


            return true;
        }

    }

    @Override
    public int getBlock() {
        return block;
    }

    /**
     * Ask whether the type is an abstract type
     *
     * @return true if the type is abstract
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Determine whether the type has complex content
     *
     * @return true if the type has complex content (that is, if it has element children)
     */

    public boolean isComplexContent() {
        // Every variety except simple, including empty, counts as complex content.
        return variety != ComplexType.VARIETY_SIMPLE;
    }

    /**
     * Determine whether the type has simple content
     *
     * @return true if the type has simple content (either a simple type, or simpleContent using a complex type)
     */

    public boolean isSimpleContent() {
        return variety == ComplexType.VARIETY_SIMPLE;
    }

    /**
     * Ask whether this is an all-content type
     *
     * @return true if this is an all-content type
     */

    public boolean isAllContent() {
        return allContent;
    }

    /**
     * Determine whether the content model is xs:all
     *
     * @return true if the complex type is defined with an all particle
     */

    public boolean computeIsAllContent() throws net.sf.saxon.type.SchemaException {
        if (isSimpleContent()) {
            return false;
        } else if (particle instanceof ModelGroupParticle &&
                ((ModelGroupParticle) particle).getGroup().containsAll(true)) {
            allContent = true;
            return true;
        } else {
            SchemaType base;
            // An extension that adds no local particle inherits all-content from its base.
            if (particle == null &&
                    (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) &&
                    ((base = getBaseType()) instanceof ComplexType) &&
                    ((ComplexType) base).isAllContent()) {
                allContent = true;
                return true;
            } else {
                allContent = false;
                return false;
            }
        }
    }

    /**
     * Get the outermost model group particle that maps to an all compositor,
     * if there is one. Otherwise return null
     *
     * @return the model group particle for the all compositor
     */

    public ModelGroupParticle getAllCompositor() {
        if (extendedParticle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle) extendedParticle).getGroup();
            if (group instanceof AllModelGroup) {
                return (ModelGroupParticle) extendedParticle;
            }
            if (group.containsAll(true)) {
                ModelGroupParticle gpref = (ModelGroupParticle) extendedParticle;
                while (true) {
                	// Only the first particle of each group is examined. The descent assumes the
                	// xs:all is always reached through first children.
                	Iterator iter = group.getParticles().iterator();
                    if (iter.hasNext()) {
                        Particle part = (Particle) iter.next();
                        if (part instanceof ModelGroupParticle) {
                            if (part == gpref) {
                                throw new IllegalStateException("Circular group");
                            }
                            gpref = (ModelGroupParticle) part;
                            group = gpref.getGroup();
                            if (group instanceof AllModelGroup) {
                                return gpref;
                            }
                        } else {
                            break;
                        }
                    } else {
                        throw new IllegalStateException("Empty group");
                    }
                }
                throw new IllegalStateException("Failure finding xs:all model group");
            } else {
                return null;
            }

        } else {
            SchemaType base;
            if (extendedParticle == null &&
                    (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) &&
                    ((base = getBaseType()) instanceof ComplexType) &&
                    ((ComplexType) base).isAllContent()) {
                // An extension with no content of its own delegates to the base. The cast assumes
                // that an all-content complex base is a UserComplexType.
                return ((UserComplexType) base).getAllCompositor();

            } else {
                return null;
            }
        }
    }

    /**
     * Set the type reference for the type of the simple content (simpleType present or inherited)
     *
     * @param ref type reference for the simple content type
     */

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeRef = ref;
    }

    /**
     * Get the type reference for the type of the simple content (simpleType present or inherited)
     *
     * @return type reference for the simple content type
     */

    public TypeReference getSimpleContentTypeReference() {
        if (simpleContentTypeRef == null && isSimpleContent()) {
            // complex type inherits its simple content
            SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base instanceof UserComplexType) {
                simpleContentTypeRef = ((UserComplexType) base).getSimpleContentTypeReference();
            }
        }
        return simpleContentTypeRef;
    }

    /**
     * Get the simple type of the content, if this type has simple content (simpleType present or inherited)
     *
     * @return SimpleType the simple type of the content, if any
     */

    /*@Nullable*/

    public SimpleType getSimpleContentType() {
        TypeReference ref = getSimpleContentTypeReference();
        if (ref == null) {
            return null;
        } else {
            // A SimpleTypeDefinition is unwrapped to the simple type it defines, so callers never
            // see the definition wrapper.
            SimpleType t = (SimpleType) ref.getTarget();
            if (t instanceof SimpleTypeDefinition) {
                t = ((SimpleTypeDefinition) t).getSimpleType();
            }
            return t;
        }
    }

    /**
     * Determine if this type was derived by restriction
     *
     * @return true if it was derived by restriction, false if not
     */

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Determine whether the type has empty content
     *
     * @return true if the type is defined to have empty content
     */

    public boolean isEmptyContent() {
        return variety == ComplexType.VARIETY_EMPTY;
    }

    /**
     * Determine whether the type allows mixed content
     *
     * @return true if mixed="true" was specified in the content model
     */

    public boolean isMixedContent() {
        return variety == ComplexType.VARIETY_MIXED;
    }

    /**
     * Determine whether this is a simple type
     */

    public boolean isSimpleType() {
        return false;
    }

    /**
     * Determine if this is an atomic type
     *
     * @return false (it isn't)
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this type has simple content whose type is an ID type
     *
     * @return true if the simple content type is an ID type
     */

    public boolean isIdType() {
        // Assumes the simple-content type can be resolved. If it cannot, getSimpleContentType
        // returns null and this throws NullPointerException.
        return isSimpleContent() && getSimpleContentType().isIdType();
    }

    /**
     * Ask whether this type has simple content whose type is an IDREF or IDREFS type
     *
     * @return true if the simple content type is an IDREF or IDREFS type
     */

    public boolean isIdRefType() {
        return isSimpleContent() && getSimpleContentType().isIdRefType();
    }

    /**
     * Get the Wildcard representing open content rules for this complex type
     *
     * @return the open content wildcard, or null if open content is not allowed
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    /**
     * Get the mode of the open content rules for this complex type: OPEN_CONTENT_ABSENT if
     * xs:openContent is absent, OPEN_CONTENT_NONE for "none", OPEN_CONTENT_INTERLEAVE for
     * "interleave", OPEN_CONTENT_SUFFIX for "suffix"
     *
     * @return the open content mode
     */

    public int getOpenContentMode() {
        return openContentMode;
    }

    public String getOpenContentModeString() {
        switch (openContentMode) {
            case ComplexType.OPEN_CONTENT_ABSENT:
                return "absent";
            case ComplexType.OPEN_CONTENT_NONE:
                return "none";
            case ComplexType.OPEN_CONTENT_INTERLEAVE:
                return "interleave";
            case ComplexType.OPEN_CONTENT_SUFFIX:
                return "suffix";
            default:
                // Any value outside OPEN_CONTENT_ABSENT to OPEN_CONTENT_SUFFIX yields null.
                return null;
        }
    }

    /**
     * Set abstract="true" or "false" depending on whether the type is abstract or not
     *
     * @param isAbstract: true if the type is to be abstract, else false
     */

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /**
     * Set an attribute wildcard for the type
     *
     * @param wildcard an XSAttributeWildcard object
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    /**
     * Requires extendedAttributes to have been created already, as with
     * addNonInheritedAttributeUse.
     */
    public void setNonInheritedAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
        extendedAttributes.setAnyAttribute(wildcard);
    }

    /**
     * Set the substitution-block attribute for the complex type
     *
     * @param block the union of the block flags for extension (DERIVATION_EXTENSION) and/or
     * restriction (DERIVATION_RESTRICTION)
     */

    public void setBlock(int block) {
        this.block = block;
    }

    /**
     * Set the variety of the complex type
     */

    public void setVariety(int variety) {
        this.variety = variety;
    }

    public void setRestriction(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Set the content model
     */

    public void setParticle(
            Particle particle)
            throws net.sf.saxon.type.SchemaException {
        this.particle = particle;
    }

    /**
     * Set the open content wildcard for the complexType
     *
     * @param wildcard the wildcard
     * @param mode     "suffix", "interleave" or "none"
     * @param appliesToEmpty true if the open content applies to empty content
     */

    public void setOpenContentWildcard(Wildcard wildcard, /*@NotNull*/ String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        if ("interleave".equals(mode)) {
            openContentMode = ComplexType.OPEN_CONTENT_INTERLEAVE;
        } else if ("suffix".equals(mode)) {
            openContentMode = ComplexType.OPEN_CONTENT_SUFFIX;
        } else if ("none".equals(mode)) {
            openContentMode = ComplexType.OPEN_CONTENT_NONE;
        } else {
            throw new IllegalArgumentException("Invalid value of open content mode - " + mode);
        }
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Add an assertion to the complex type
     *
     * @param assertion the assertion to be added
     */

    public void addAssertion(Assertion assertion) {
        if (assertions == null) {
            // This is a hash set, so an assertion inherited along two paths is stored once.
            // Iteration order is not the declaration order.
            assertions = new HashSet<Assertion>(4);
        }
        assertions.add(assertion);
    }

    /**
     * Ask whether assertions have been defined for this complex type
     *
     * @return true if assertions have been defined
     */

    public boolean hasAssertions() {
        return assertions != null && !assertions.isEmpty();
    }

    /**
     * Get the set of assertions defined for this complex type. The locally-declared
     * assertions of base types are included in this set
     *
     * @return the set of assertions defined for the type
     */
    /*@NotNull*/

    public Set<Assertion> getAssertions() {
        if (assertions == null) {
            // Returns an immutable empty set, so callers must not add to the result when no
            // assertions exist.
            return Collections.emptySet();
        } else {
            return assertions;
        }
    }

    /**
     * Look for cycles in the definition (that is, a type whose base type is itself)
     *
     * @param references       stack of previously seen references
     * @param compiler         the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *
     */

    @Override
    public void lookForCycles(
            Stack references, SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException, net.sf.saxon.type.UnresolvedReferenceException {
        for (Object reference : references) {
            if (((SchemaType) reference).isSameType(this)) {
                compiler.error(
                        "The definition of the complex type " + getDescription() + " is circular",
                        this);
                throw new SchemaException("Circular definition found");
            }
        }
        references.push(this);
        // The base reference is resolved here, because the walk needs the target. An unresolved
        // base simply ends the walk without error.
        getBaseTypeReference().tryToResolve(compiler);
        if (getBaseTypeReference().isResolved()) {
            SchemaType base = (SchemaType) getBaseTypeReference().getTarget();
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent) base).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }

    /**
     * Check internal consistency of the content type. This is to resolve any references to simple types or
     * element declarations, which might not yet have been resolved at the time fixupAll() is called
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws net.sf.saxon.type.SchemaException {
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            if (attributes != null) {
                boolean ok = attributes.fixup(compiler);
                if (!ok) {
                    setFixupStatus(4);
                    return false;
                }
            }
            if (simpleContentTypeRef != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(simpleContentTypeRef, compiler);
                if (type == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    boolean ok = ((UserSchemaComponent) type).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(4);
                        return false;
                    }
                }
            }
            if (getBaseTypeReference() != null) {
                SchemaType type = (SchemaType) PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                if (type == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    ((UserSchemaComponent) type).fixup(compiler);
                }
            }
            if (particle != null) {
                particle.fixup(compiler);
            }
        }
        setFixupStatus(3);
        return true;
    }


    /**
     * Validate the tree after loading from a schema document
     *
     * @param compiler the schema compiler
     * @return true if the type is valid
     * @throws SchemaException if there are schema errors
     */

    public boolean validate(/*@NotNull*/ SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        boolean result;
        if (getFixupStatus() == 4) {
            return false;
        }
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
            default:
                // no action
        }
        setValidationStatus(SchemaComponent.VALIDATING);
        // The XSD version must be recorded before the derivation checks below, which branch on it.
        xsdVersion = compiler.getLanguageVersion();

        if (particle != null) {
            result = particle.validate(compiler);
            if (!result) {
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }
        if (getBaseTypeReference() != null) {
            PreparedSchema.validateReference(getBaseTypeReference(), compiler);
            if (!getBaseTypeReference().isResolved()) {
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }

        }

        SchemaType base = getBaseType();
        result = true;
        if (base instanceof UserComplexType) {
            // The cycle check runs before validating the base, so a circular base chain cannot
            // recurse forever.
            lookForCycles(new Stack(), compiler);
            result = ((UserComplexType) base).validate(compiler);

            // inherit the assertions of the base type
            for (Assertion a : ((UserComplexType) base).getAssertions()) {
                addAssertion(a);
            }
        }

        // Non-short-circuit & is used, but both operands are free of side effects, so the effect
        // is the same as &&.
        if (result & isSimpleContent()) {
            result &= validateSimpleContent(compiler, base);
        }

        if (result) {
            result = makeCombinedAttributeGroup(compiler);
        }

        // Validate the combined attributes.
        if (result) {
            result = extendedAttributes.validate(compiler);
        }

        // The extension and restriction checks still run when result is already false, and may
        // report further errors. &= keeps result false either way.
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
            result &= validateExtension(compiler, base);
        }

        if (getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
            result &= validateRestriction(compiler, base);
        }
        allContent = computeIsAllContent();

        // build the finite state machine
        if (result) {
            // The state machine is built only for a type that passed every check; compile() is
            // idempotent.
            compile(compiler);
        }

        setValidationStatus(result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return result;
    }

    private boolean validateSimpleContent(SchemaCompiler compiler, SchemaType base)
            throws SchemaException {
        if (simpleContentTypeRef == null) {
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base.isComplexType() && ((ComplexType) base).isSimpleContent()) {
                simpleContentTypeRef = ((UserComplexType) base).getSimpleContentTypeReference();
            } else {
                String err = "The complex type " + getDescription();
                err += " has simple content but its base type has complex content";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }

        SimpleType content = (SimpleType) PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler);
        if (content instanceof SimpleTypeDefinition) {
            // check that the simple type resolves to a simple type, not a complex type
            int fp = content.getFingerprint();
            SchemaType type = compiler.getPreparedSchema().getSchemaType(fp);
            if (type != null) {
                if (!type.isSimpleType()) {
                    String err = "The complex type " + getDescription();
                    err += " has simple content that references a complex type";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    type = ((SimpleTypeDefinition) type).getSimpleType();
                }
                getSimpleContentTypeReference().setTarget(type);
            }
            if (getSimpleContentType() instanceof UserSimpleType) {
                return ((UserSimpleType) getSimpleContentType()).validate(compiler);
            }
        }

        return true;
    }

    /**
     * Check validity of the type if it is derived by extension from the given base type
     */

    private boolean validateExtension(SchemaCompiler compiler,
                                      SchemaType base) throws net.sf.saxon.type.SchemaException {

        EnterpriseConfiguration config = getConfiguration();
        // A namespace is sealed once it has been used for validation or compilation. Extending a
        // type there would invalidate results already computed.
        if (config.isSealedNamespace(config.getNamePool().getURI(base.getNameCode()))) {
            String err = "It is not possible to extend type " + base.getDescription() +
                    " because that type has already been used for validating instance documents" +
                    " or for compiling queries or stylesheets";
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        if (!base.allowsDerivation(SchemaType.DERIVATION_EXTENSION)) {
            String err = "The complex type " + getDescription() +
                    " is derived by extension, but the base type prohibits extension";
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // An element-only type that adds no content to an empty base type is itself empty

        if (variety == ComplexType.VARIETY_ELEMENT_ONLY && isLocallyEmpty() && isEmptyContent(base)) {
            variety = ComplexType.VARIETY_EMPTY;
            particle = null;
        }

        if (isComplexContent() && base.isSimpleType()) {
            String err = "The type " + getDescription() + " has complex content so it "
                    + "cannot be based on the simple type " + base.getDescription();
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // XSD 1.0 allows xs:all in an extension only when the base is empty. It also allows
        // extending an xs:all base only with empty content.
        if (compiler.getLanguageVersion() == 10) {

            if (isAllParticle(particle) && !isEmptyContent(base)) {
                // That is, the type is defined with xs:all so it cannot be derived by extension
                String err = "The type " + getDescription() + " is defined with xs:all so (in XSD 1.0) it " +
                        "cannot be derived by extension from a non-empty type";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }

            if (!isLocallyEmpty()) {
                if (base instanceof UserComplexType && isAllParticle(((UserComplexType)base).particle)) {
                    // That is, we're trying to derive using xs:sequence or xs:choice from a type using
                    // xs:all
                    String err = "In XSD 1.0, a type cannot be derived by extension from a type defined using xs:all unless the extension is empty";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
            }

        } else {

            // XSD 1.1 allows xs:all to extend xs:all only when the minOccurs values match and the
            // base is not a mixed type with an empty xs:all. Each xs:all compositor is at most
            // once, so minOccurs is 0 or 1, and a mismatch would change optionality of the merged
            // group.
            if (isAllParticle(particle) && base instanceof UserComplexType) {
                if (isAllParticle(((UserComplexType)base).particle)) {
                    // then both extension and base use xs:all
                    AllModelGroup amg = (AllModelGroup)(((ModelGroupParticle)(((UserComplexType)base).particle)).getGroup());
                    if (amg.getSimplifiedContentModel().isEmpty() && ((UserComplexType)base).isMixedContent()) {
                        String err = "The type " + getDescription() + " defined with xs:all cannot " +
                                "be derived by extension from a base type that is defined using xs:all with mixed " +
                                "content but no element content. This is because the base type " +
                                "is treated as if the compositor were xs:sequence rather than xs:all";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    } else if (particle.getMinOccurs() != ((UserComplexType)base).particle.getMinOccurs()) {
                        String err = "The type " + getDescription() + " defined with xs:all cannot " +
                                "be derived by extension from a base type that is defined using xs:all because " +
                                "the two xs:all particles have different minOccurs values";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    } else {
                        // Builds and validates the merged xs:all now, so that a conflict in the
                        // combined particles is reported as an extension error.
                        Particle p = makeExtendedParticle(compiler);
                        boolean b = p.validate(compiler);
                        if (!b) {
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        }
                    }
                } else {
                    if (!((UserComplexType)base).isEmptyContent()) {
                        // That is, the type is defined with xs:all, and the base type is neither empty
                        // nor defined with xs:all. That's not allowed
                        String err = "The type " + getDescription() + " is defined with xs:all so it " +
                                "cannot be derived by extension unless the base type is empty or is itself defined with xs:all";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            if (!isLocallyEmpty() && !isAllParticle(particle) && base instanceof UserComplexType) {
                if (isAllParticle(((UserComplexType)base).particle)) {
                    // That is, we're trying to derive using xs:sequence or xs:choice from a type using
                    // xs:all
                    String err = "A type cannot be derived by extension from a type defined using xs:all unless the extension is empty or the extension is itself defined using xs:all";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
            }

        }

        if (isComplexContent() && base instanceof UserComplexType
                 && ((UserComplexType) base).isSimpleContent()) {
            // XSD 1.0 only: status is reset to UNVALIDATED and validation restarts with variety
            // VARIETY_SIMPLE. The restart takes the simple-content path and inherits the base's
            // content type.
            if (isLocallyEmpty() && compiler.getLanguageVersion() == 10) {
                // In XSD 1.0, an empty extension of a type with simple content is treated as having simple content
                setVariety(ComplexType.VARIETY_SIMPLE);
                setValidationStatus(SchemaComponent.UNVALIDATED);
                return validate(compiler);
            } else {
                String err = "The type " + getDescription() + " has complex content so it "
                        + "cannot be derived by extension from the complex type " + base.getDescription()
                        + " which has simple content";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }

        if (isSimpleContent() && !base.isSimpleType()) {
            if (base instanceof AnyType) {
                String err = "The type " + getDescription() + " has simple content so it "
                        + "cannot be derived by extension from xs:anyType";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            } else if (!((ComplexType) base).isSimpleContent()) {
                String err = "The type " + getDescription() + " has simple content so it "
                        + "cannot be derived by extension from the type " + base.getDescription()
                        + " which has complex content";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }

        // At this point we can be confident that the base type is a complex type (if complex content)
        // or a simple type (if simple content)

        if (base.isComplexType()) {
            ComplexType cbase = (ComplexType) base;

            if (isMixedContent()) {
                if (base instanceof AnyType || cbase.isMixedContent() || cbase.isEmptyContent()) {
                    // no action, this is OK
                } else {
                    String err = "The type " + getDescription() + " has mixed content, "
                            + "so its base type must have mixed or empty content";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }

            } else {
			    if (particle != null) {
			    	if (base instanceof ComplexType
			                && cbase.isMixedContent()) {
		                String err = "The type " + getDescription() + " has element-only content, "
		                        + "so it cannot be derived by extension from a type with mixed content";
		                compiler.error(err, this);
		                setValidationStatus(SchemaComponent.INVALID);
		                return false;
			    	}
			    } else {
			    	// An empty extension of a mixed base keeps mixed content. Without this,
			    	// inherited text would be rejected.
			    	if (isLocallyEmpty() && base instanceof ComplexType && cbase.isMixedContent()) {
			    		// this new type is treated as if it has mixed content
			                    setVariety(ComplexType.VARIETY_MIXED);
			    	}
			    }
            }

            // merge the open content wildcard from the base type

            if (base instanceof UserComplexType) {
                // This branch is empty; mode OPEN_CONTENT_NONE ("none") falls through to the merging
                // below.
                if (openContentMode == ComplexType.OPEN_CONTENT_NONE) {
                    // do nothing
                }

                // With no local open content, the base's wildcard and mode are inherited
                // unchanged.
                if (openContentWildcard == null) {
                    openContentWildcard = ((UserComplexType) base).getOpenContentWildcard();
                    openContentMode = ((UserComplexType) base).getOpenContentMode();
                } else {
                    Wildcard baseOpenWildcard = ((UserComplexType) base).getOpenContentWildcard();
                    boolean baseOpenWildcardInterleaved = ((UserComplexType)base).getOpenContentMode() == ComplexType.OPEN_CONTENT_INTERLEAVE;

                    if (baseOpenWildcard != null) {
                        // The null checks inside this else branch always hold, so only the
                        // interleave versus suffix mismatch can fail here.
                        if (openContentWildcard != null && baseOpenWildcardInterleaved && openContentMode != ComplexType.OPEN_CONTENT_INTERLEAVE) {
                            String err = "Invalid extension. The type " + getDescription() + " has interleaved open content," +
                                    " but its base type has suffix open content";
                            compiler.error(err, this);
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        }
                        if (openContentWildcard == null) {
                            String err = "Invalid extension. The base type of type " + getDescription() + " allows open content, but this type does not";
                            compiler.error(err, this);
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        }
                        if (openContentWildcard != null) {
                            openContentWildcard = Wildcard.makeUnion(openContentWildcard, baseOpenWildcard, getNamePool());
                        }
                    }

                }

            }

            if (isComplexContent()) {
                // Building the merged particle validates the combined model, for example for
                // Unique Particle Attribution.
                Particle p = makeExtendedParticle(compiler);
                boolean ok = p == null || p.validate(compiler);
                if (!ok) {
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
            }

            // Check attributes
            // An attribute that is present in both the base type and the current type
            // must have attribute types that are validly derived.
            for (AttributeUse au : attributes.getAttributeUses()) {
                int fp = au.getFingerprint();

                // Walks the ancestors. Where an ancestor was restricted from its own base, a
                // reintroduced attribute's type must derive from the type in that base. The walk
                // stops at the first non-UserComplexType ancestor.
                if (base instanceof UserComplexType) {
                    SchemaType g;
                    for (SchemaType b = base; b instanceof UserComplexType; b = g) {
                        int derivation = b.getDerivationMethod();
                        g = b.getBaseType();
                        if (g != null && g instanceof UserComplexType && derivation == SchemaType.DERIVATION_RESTRICTION) {
                            AttributeUse baseAttributeUse =
                                    ((UserComplexType) g).getCombinedAttributeGroup().getAttributeUse(fp);
                            if (baseAttributeUse != null) {
                                SchemaType original = baseAttributeUse.getAttributeDeclaration().getType();
                                if (original != null) {
                                    SchemaType derived = au.getAttributeDeclaration().getType();
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch (net.sf.saxon.type.SchemaException se) {
                                        String err = "The type " + getDescription() + " is derived by extension, and reintroduces"
                                                + " attribute " + compiler.getNamePool().getClarkName(fp)
                                                + " which was defined in the content model of the ancestor type "
                                                + g.getDescription() + " with an incompatible type. "
                                                + se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(SchemaComponent.INVALID);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Check elements
            // An element particle that is present in both the base type and the current type
            // must have element particle types that are validly derived.

            if (particle != null) {
                IntHashSet extensionElements = new IntHashSet(10);
                particle.gatherAllPermittedElements(extensionElements, true);
                IntIterator ei = extensionElements.iterator();
                while (ei.hasNext()) {
                    int fp = ei.next();

                    if (base instanceof UserComplexType) {
                        SchemaType g;
                        // The same ancestor walk as for attributes, applied to each element name
                        // permitted by the local particle. Wildcards are ignored when gathering
                        // names.
                        for (SchemaType b = base; b instanceof UserComplexType; b = g) {
                            int derivation = b.getDerivationMethod();
                            g = b.getBaseType();
                            if (g instanceof UserComplexType && derivation == SchemaType.DERIVATION_RESTRICTION) {
                                SchemaType original = ((UserComplexType) g).getElementParticleType(fp, false);
                                if (original != null) {
                                    SchemaType derived = particle.getElementParticleType(fp);
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch (net.sf.saxon.type.SchemaException se) {
                                        String err = "The type " + getDescription() + " is derived by extension, and reintroduces"
                                                + " element " + compiler.getNamePool().getClarkName(fp)
                                                + " which was defined in the content model of the ancestor type "
                                                + g.getDescription() + " with an incompatible type. "
                                                + se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(SchemaComponent.INVALID);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }



        // register this derived type with all the base types

        SchemaType b = base;
        // Registers this type as an extension on every ancestor, so that queries with
        // considerExtensions also see its content. The chain ends at xs:anyType or
        // xs:anySimpleType, which are neither user-defined nor built-in simple types.
        while (true) {
            if (b instanceof UserDefinedType) {
                // A SimpleTypeDefinition is registered through the simple type it wraps.
                if (b instanceof SimpleTypeDefinition) {
                    b = ((SimpleTypeDefinition) b).getSimpleType();
                }
                ((UserDefinedType) b).registerExtensionType(this);
                b = b.getBaseType();
            } else if (b instanceof SimpleType && ((SimpleType) b).isBuiltInType()) {
                compiler.getPreparedSchema().registerExtensionOfBuiltInType(b.getFingerprint(), this);
                b = b.getBaseType();
            } else {
                return true;
            }
        }
    }

    /**
     * Check validity of the type if it is derived by restriction from the given base type
     *
     */

    private boolean validateRestriction(SchemaCompiler compiler, SchemaType base)
            throws SchemaException {

        if (!base.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
            String err = "The complex type " + getDescription() +
                    " is derived by restriction, but the base type prohibits restriction";
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // An element-only type with no local content is treated as empty, unless open content applies to empty content

        if (variety == ComplexType.VARIETY_ELEMENT_ONLY) {
            // When open content applies to empty content, an empty element-only type keeps variety
            // VARIETY_ELEMENT_ONLY, so the open content wildcard still admits elements.
            if (openContentWildcard == null || !openContentAppliesToEmpty) {
                if (isLocallyEmpty()) {
                    variety = ComplexType.VARIETY_EMPTY;
                    particle = null;
                }
            }
        }

        if (base.isSimpleType()) {
            String err = "The complex type " + getDescription();
            err += " is defined as a restriction of the simple type ";
            err += base.getDescription();
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;

        } else if (base.isComplexType()) {
            ComplexType cbase = (ComplexType) base;
            boolean OK = false;
            if (isSimpleContent()) {
                if (cbase.isSimpleContent()) {
                    SimpleType thisContent = getSimpleContentType();
                    SimpleType baseContent = cbase.getSimpleContentType();

                    String reason;
                    if (thisContent == null || baseContent == null) {
                        reason = "Cannot establish the simple content type";
                    } else {
                        reason = UserSimpleType.isTypeDerivationOK(thisContent, baseContent, 0);
                    }
                    if (reason == null) {
                        OK = true;
                    } else {
                        String err = "The complex type " + getDescription() +
                                " has simple content of a type that is not validly derived from that " +
                                "of the base type. " + reason;
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
                // Reached when the base has complex content. Simple-content restriction is allowed
                // only from a mixed, emptiable base, and then an explicit simpleType is required.
                if (!OK) {   // the base type has complex content
                    if (cbase.isMixedContent()) {
                        if (((ComplexType) base).isEmptiable()) {
                            SchemaType simpleContentBase = getSimpleContentType().getBaseType();
                            if (simpleContentBase == null || simpleContentBase instanceof AnySimpleType) {
                                String err = "The complex type " + getDescription() +
                                        " has simple content and its base type is a mixed complex type," +
                                        " so it must specify a simpleType";
                                compiler.error(err, this);
                                setValidationStatus(SchemaComponent.INVALID);
                                return false;
                            }

                        } else {
                            String err = "The complex type " + getDescription() +
                                    " has simple content so its base type, if complex, must allow empty content";
                            compiler.error(err, this);
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        }
                    } else {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must have mixed content";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            } else {  // this type has complex content
                if (cbase.isSimpleContent()) {
                    String err = "The complex type " + getDescription()
                            + " has complex content, but is derived by restriction from a base type that has simple content";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INVALID);
                    return false;
                }
            }

            if (isMixedContent() && !((ComplexType) base).isMixedContent()) {
                String err = "The complex type " + getDescription() + " has mixed content so its base type must also have mixed content";
                compiler.error(err, this);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }

            // Now we have to make various adjustments to compensate for things that don't have a
            // separate representation, or shouldn't be reported differently to non-schema-aware
            // usages like tree-walking

            if (particle != null) {

                // Simplifies a pointless group. An empty result makes the type empty unless open
                // content applies to empty content. A single non-xs:all term is unwrapped. The
                // cast assumes isPointless is true only for model-group particles.
                if (particle.isPointless(null)) {
                    ModelGroup group = ((ModelGroupParticle) particle).getGroup();
                    List<Particle> contentModel = group.getSimplifiedContentModel();
                    if (variety == ComplexType.VARIETY_ELEMENT_ONLY && contentModel.isEmpty() && !(openContentWildcard != null && openContentAppliesToEmpty)) {

                        // Adjust as if the complex type has empty content: ie substitute
                        // a null particle and correct the variety.

                        particle = null;
                        variety = ComplexType.VARIETY_EMPTY;

                    } else if (contentModel.size() == 1 && !(group instanceof AllModelGroup)) {
                        particle = contentModel.get(0);
                    } else {
                        // leave the model group as it is
                    }
                } else if (particle instanceof ModelGroupParticle &&
                    particle.getMinOccurs() == 1 && particle.getMaxOccurs() == 1) {
                    ((ModelGroupParticle) particle).getGroup().getSimplifiedContentModel();
                }

            }

            // Attribute and content-model subsumption are checked last, after the content shape
            // has been normalised above.
            return isValidRestriction(base, compiler);

        }
        return true;
    }

    private static boolean isAllParticle(Particle particle) {
        return particle instanceof ModelGroupParticle
                && ((ModelGroupParticle)particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * True when the type contributes no element content of its own: no particle, maxOccurs 0, an
     * empty xs:all or xs:sequence, or an empty xs:choice with minOccurs 0. An empty xs:choice with
     * minOccurs of 1 or more is not locally empty, because it can never be satisfied.
     */
    private boolean isLocallyEmpty() {
        if (isSimpleContent()) {
            return false;
        } else if (particle == null || particle.getMaxOccurs() == 0) {
            return true;
        } else if (particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)particle).getGroup();
            return group.isEmpty() &&
                    (group instanceof AllModelGroup
                            || group instanceof SequenceModelGroup
                            || (group instanceof ChoiceModelGroup && particle.getMinOccurs() == 0));
        } else {
            return false;
        }
    }

    private boolean isEmptyContent(SchemaType type) {
        return type instanceof ComplexType && ((ComplexType) type).isEmptyContent();
    }

    /**
     * Check that this complex type is a valid restriction of another complex type
     *
     * @return false if the other type is not a base type, or if it is a type that cannot
     *         be validly restricted by restriction
     */

    public boolean isValidRestriction(SchemaType base, final SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {

        if (base instanceof net.sf.saxon.type.AnyType) {
            return true;
        }
        if (this == base) {
            return true;
        }
        // Either type already failed, so its error has been reported and a second report here
        // would be noise.
        if (getValidationStatus() == SchemaComponent.INVALID || base.getValidationStatus() == SchemaComponent.INVALID) {
            return false;
        }
        ComplexType cbase = (ComplexType) base;

        makeCombinedAttributeGroup(compiler);

        // The base's attributes and state machine must exist before the comparison. compile() is
        // guarded by the compiled flag.
        if (cbase instanceof UserComplexType) {
            ((UserComplexType) cbase).makeCombinedAttributeGroup(compiler);
            if (!((UserComplexType) cbase).compiled) {
                ((UserComplexType) cbase).compile(compiler);
            }
        }

        if (cbase instanceof UserComplexType) {
            if (!getCombinedAttributeGroup().isValidRestriction((((UserComplexType) cbase).getCombinedAttributeGroup()), compiler)) {
                compiler.error("The attributes of complex type " + getDescription() +
                                " are not a restricted subset of the attributes of the type " + base.getDescription(),
                        this);
                return false;
            }
        }

        if (!compiled) {
            compile(compiler);
        }

        String subsumeError = isSubsumedBy(cbase, compiler);
        if (subsumeError != null) {
            // A message starting with "?" means the machine comparison could not decide. It is
            // reported as an error with the marker stripped.
            if (subsumeError.startsWith("?")) {
                compiler.error("Saxon is unable to determine whether or not the content model of the complex type "
                                + getDescription() + " is a valid restriction of the content model of the type "
                                + base.getDescription() + ". " + subsumeError.substring(1),
                        this);
            } else {
                compiler.error("The content model of the complex type " + getDescription() +
                                " is not a valid restriction of the content model of the type " + base.getDescription()
                                + ". " + subsumeError,
                        this);
            }
            return false;
        }
        return true;

    }

    /**
     * Compile the complex type by constructing a finite state machine from
     * the structure of the content model
     */

    public void compile(SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        if (compiled) {
            return;
        }
        if (debug) {
            PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
            err.println("==== Compiling complex type " + getDescription());
            err.println("  simple content: " + isSimpleContent());
            err.println("  complex content: " + isComplexContent());
            err.println("  all content: " + isAllContent());
            err.println("  empty content: " + isEmptyContent());
            err.println("  emptiable: " + isEmptiable());
            err.println("  mixed content: " + isMixedContent());
            err.println("  base type: " + getBaseType().getDescription());
        }

        compiled = true;

        if (isSimpleContent() || isEmptyContent()) {
            machine.getInitialState().setFinalState(true);

        } else if (isAllContent()) {
            makeExtendedParticle(compiler);

        } else {

            Particle extended = makeExtendedParticle(compiler);

            // The extended content is empty after simplification. The type accepts no child
            // elements, apart from those matched by the open content wildcard.
            if (extended == null) {
                machine.getInitialState().setFinalState(true);
                machine.setOpenContentWildcard(openContentWildcard, openContentMode == ComplexType.OPEN_CONTENT_INTERLEAVE);

            } else {

                // The particle is compiled backwards from this shared final state. The resulting
                // start state becomes the initial state.
                final NonDeterminizedState finalState = new NonDeterminizedState(machine);
                finalState.setFinalState(true);

                try {

                    final AutomatonState state = FiniteStateMachine.compileParticle(compiler, extended, finalState, this, machine);

                    machine.setInitialState(state);

                    if (debug) {
                        PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
                        err.println("==== NFSA for complex type " + getDescription());
                        machine.display(err);
                    }

                    // Determinization yields a new machine object. The open content wildcard is
                    // set on that new machine, because setting it earlier would be lost.
                    machine = FiniteStateMachine.determinize(compiler, machine);

                    if (debug) {
                        PrintStream err = compiler.getConfiguration().getStandardErrorOutput();
                        err.println("==== DFSA for complex type " + getDescription());
                        machine.display(err);
                    }

                    machine.setOpenContentWildcard(openContentWildcard, openContentMode == ComplexType.OPEN_CONTENT_INTERLEAVE);
                } catch (SchemaException err) {
                    compiler.error("Error in complex type " +getDescription() + ": " + err.getMessage(), this);
                    // The error is reported against this type and rethrown, so callers still see
                    // the failure.
                    throw err;
                }

                if (particle != null) {
                    particle.compile(compiler);
                }
            }

        }

        // The attribute group is built here as well, so a type reached only through compile() gets
        // one.
        makeCombinedAttributeGroup(compiler);
        makeContextDeterminedTypeMapForAttributes();
        makeContextDeterminedTypeMapForElements();
    }

    public void recompile(SchemaCompiler compiler) throws SchemaException {
        if (debug) {
            getConfiguration().getStandardErrorOutput().println("Recompiling type " + getDescription());
        }
        // Only the compiled flag is cleared. The cached extended particle and context-determined
        // maps are kept and reused.
        compiled = false;
        compile(compiler);
    }

    /**
     * Discard the validation state of the type
     */

    public void cancelValidation() {
        setValidationStatus(SchemaComponent.UNVALIDATED);
        compiled = false;
    }

    public FiniteStateMachine getFiniteStateMachine() {
        return machine;
    }

    /**
     * Get the initial state of the constraint state machine applying to this complex type
     *
     * @return the initial state of the state machine, wrapped in a {@link CountingState} if it requires a counter
     */

    public State getInitialState() {
        AutomatonState as = machine.getInitialState();
        // A machine with counted transitions needs a fresh counter per element instance. Wrapping
        // here gives each caller its own CountingState starting at 0.
        if (as.requiresCounter()) {
            return new CountingState(as, 0);
        } else {
            return as;
        }
    }

    /**
     * Builds and caches the effective content model. For extension it is a sequence of the base's
     * extended particle then the local one, with an empty sequence collapsing to null. If both
     * types use xs:all, their particles are merged into one xs:all. For restriction it is the
     * local particle, with pointless groups unwrapped. The compiler may be null only when no error
     * can arise; otherwise an IllegalStateException is thrown.
     */
    public Particle makeExtendedParticle(SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        if (extendedParticle != null) {
            return extendedParticle;
        }
        if (compiler != null) {
            lookForCycles(new Stack(), compiler);
        }
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
            ComplexType cbase = (ComplexType) getBaseType();
            if (!isAllContent() && !cbase.isAllContent()) {
                if (cbase instanceof UserComplexType) {
                    ModelGroup seq = new SequenceModelGroup();
                    Particle base = ((UserComplexType) cbase).makeExtendedParticle(compiler);

                    if (base != null) {
                        seq.addParticle(base);
                    }
                    if (particle != null) {
                        seq.addParticle(particle);
                    }
                    if (seq.isPointless(null)) {
                        List contentModel = seq.getSimplifiedContentModel();
                        if (contentModel.isEmpty()) {
                            extendedParticle = null;
                            // An extension whose combined content is empty becomes an empty type.
                            // Mixed variety is kept.
                            if (variety == ComplexType.VARIETY_ELEMENT_ONLY) {
                                variety = ComplexType.VARIETY_EMPTY;
                            }
                        } else if (contentModel.size() == 1) {
                            extendedParticle = (Particle) contentModel.get(0);
                        } else {
                            ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                            mgp.setTarget(seq);
                            extendedParticle = mgp;
                        }
                    } else {
                        ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                        mgp.setTarget(seq);
                        extendedParticle = mgp;
                    }
                    if (extendedParticle != null) {
                        // Marking is needed whenever the result is non-null; the call is left to
                        // Particle.
                        extendedParticle.markVulnerableSubParticles();
                    }
                    return extendedParticle;

                } else if (cbase instanceof net.sf.saxon.type.AnyType) {
                    // Only an empty extension of xs:anyType is allowed. It keeps anyType's
                    // content: any element, zero or more times, with lax processing. A maxOccurs
                    // of -1 means unbounded.
                    if (isLocallyEmpty()) {
                        ElementWildcard any = new ElementWildcard(getConfiguration());
                        any.setMinOccurs(0);
                        any.setMaxOccurs(-1);
                        any.getWildcard().setProcessContents("lax");
                        extendedParticle = any;
                        return extendedParticle;

                    }
                    // throw an error if there is an extension that is not locally empty.
                    setValidationStatus(SchemaComponent.INVALID);
                    String err = "xs:anyType cannot be extended, because any non-empty extension creates an ambiguity";
                    if (compiler == null) {
                        throw new IllegalStateException(err);
                    }
                    compiler.error(err, this);
                    extendedParticle = particle;
                    return extendedParticle;
                } else {

                    throw new IllegalStateException("Unknown implementation of ComplexType: " +
                            (cbase == null ? "null" : cbase.getClass()));
                }

            } else if (cbase.isEmptyContent()) {
                extendedParticle = particle;

            } else if (isLocallyEmpty()) {
                // A locally empty extension of an xs:all base reuses the base's particle. The cast
                // assumes the base is a UserComplexType.
                extendedParticle = ((UserComplexType)cbase).getParticle();

            } else {
                // Base and derived types both use xs:all

                ModelGroup all = new AllModelGroup();
                all.setLocator(this);
                ModelGroupParticle base = (ModelGroupParticle)((UserComplexType)cbase).makeExtendedParticle(compiler);
                for (Particle p : base.getGroup().getParticles()) {
                    all.addParticle(p);
                }
                for (Particle p : ((ModelGroupParticle)particle).getGroup().getParticles()) {
                    all.addParticle(p);
                }
                all.elaborate(compiler);
                ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                mgp.setTarget(all);
                mgp.setLocator(this);
                extendedParticle = mgp;
                // The merged xs:all takes the derived particle's minOccurs; validateExtension has
                // already required it to equal the base's.
                extendedParticle.setMinOccurs(particle.getMinOccurs());
                variety = (variety == ComplexType.VARIETY_MIXED) ? ComplexType.VARIETY_MIXED : ComplexType.VARIETY_ELEMENT_ONLY;
            }

            return extendedParticle;

        } else {
            // Restriction
            // If the derived type's particle is a model group, an xs:sequence, xs:choice, or xs:all element
            //   and if the model group is a pointless choice or sequence unwrap it
            // If the derived type's particle is an element, an xs:any, or another model group, use it as is

            if (particle == null) {
                extendedParticle = null;
                return extendedParticle;
            } else {
                Particle p = particle;
                // A required single-occurrence group wrapping one non-xs:all term is unwrapped
                // before the pointless test below.
                if (p instanceof ModelGroupParticle && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1) {
                    ModelGroup group = ((ModelGroupParticle) p).getGroup();
                    if (group.getSimplifiedContentModel().size() == 1 && !(group instanceof AllModelGroup)) {
                        p = group.getSimplifiedContentModel().get(0);
                    }
                }

                if (p.isPointless(null) && p instanceof ModelGroupParticle) {
                    List contentModel = ((ModelGroupParticle)p).getGroup().getSimplifiedContentModel();
                    if (variety == ComplexType.VARIETY_ELEMENT_ONLY
                            && contentModel.isEmpty() && !(openContentWildcard != null && openContentAppliesToEmpty)) {
                        extendedParticle = null;
                        variety = ComplexType.VARIETY_EMPTY;
                    } else if (contentModel.size() == 1) {          // always unwrap if single term
                        extendedParticle = (Particle) contentModel.get(0);
                    } else {
                        // leave the model group as it is
                        extendedParticle = p;
                    }
                } else {
                    extendedParticle = p;
                }

                if (extendedParticle != null) {
                    extendedParticle.markVulnerableSubParticles();
                }
                return extendedParticle;
            }
        }
    }

    /**
     * Get the particle (that is, the content model), including any content inherited
     * by extension from the base type
     */

    public Particle getParticle() {
        return extendedParticle;
    }

    /**
     * No particle means only empty content is possible, so the type is emptiable.
     */
    public boolean isEmptiable() {
        Particle p = getParticle();
        return p == null || p.isEmptiable();
    }

    /**
     * Looks up the declared type of a child element by fingerprint, first in the effective
     * particle. With considerExtensions, an element matched by the open content wildcard gives
     * xs:anyType. Otherwise extension types are searched, and differing types found there also
     * yield xs:anyType. The result is null if the element is not permitted.
     */
    public SchemaType getElementParticleType(int fingerprint, boolean considerExtensions) {
        Particle p = getParticle();
        SchemaType child = (p == null ? null : p.getElementParticleType(fingerprint));
        if (child != null) {
            return child;
        }
        if (considerExtensions) {
            if (openContentWildcard != null && openContentWildcard.matches(fingerprint, true, getConfiguration(), this)) {
                return AnyType.getInstance();
            }
            for (UserComplexType ext : getExtensionTypes()) {
                SchemaType st = ext.getElementParticleType(fingerprint, false);
                if (st != null) {
                    if (child == null) {
                        child = st;
                    } else if (child == st) {
                        // no action
                    } else {
                        return AnyType.getInstance();
                    }
                }
            }
        }
        return child;
    }

    public int getElementParticleCardinality(int fingerprint, boolean considerExtensions) {
        Particle p = getParticle();
        // With no particle, an element can occur zero times. Its cardinality then starts at
        // ALLOWS_ZERO and extension types may widen it.
        int baseCardinality = p == null ? StaticProperty.ALLOWS_ZERO : p.getElementParticleCardinality(fingerprint);
        // The open content check is applied even when considerExtensions is false, and overrides
        // everything else.
        if (openContentWildcard != null && openContentWildcard.matches(fingerprint, true, getConfiguration(), this)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        if (considerExtensions) {
            for (UserComplexType ext : getExtensionTypes()) {
                // Once zero-or-more has been reached, no union can widen the result further, so
                // the loop exits early.
                if (baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                    return baseCardinality;
                }
                int extCardinality = ext.getElementParticleCardinality(fingerprint, false);
                baseCardinality = Cardinality.union(baseCardinality, extCardinality);
            }
        }
        return baseCardinality;
    }

    /**
     * Get the type of a named attribute of this complex type (that is, an
     * attribute listed explicitly in the attributeUse particles of this type
     * or in its base types).
     *
     * @param fingerprint identifies the name of the attribute whose type is
     *                    required. This must be the name in the target namespace if it belongs to one.
     * @return the schema type of the named attribute. If no attribute with this name is defined, return
     * null
     * @throws SchemaException if the schema is not valid
     */

    public SimpleType getAttributeUseType(int fingerprint) throws SchemaException {
        // A local or inherited non-prohibited use wins. Extension types are tried next, and
        // different types from them collapse to xs:anySimpleType. The wildcard is consulted last.
        // Throws IllegalStateException if the combined group has not been built.
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(fingerprint);
        if (use != null && !use.isProhibited()) {
            return ((AttributeDecl) use.getTarget()).getType();
        }
        SimpleType attType = null;
        for (UserComplexType ext : getExtensionTypes()) {
            SimpleType st = ext.getAttributeUseType(fingerprint);
            if (st != null) {
                if (attType == null) {
                    attType = st;
                } else if (attType == st) {
                    // no action
                } else {
                    return AnySimpleType.getInstance();
                }
            }
        }
        if (attType != null) {
            return attType;
        }
        AttributeWildcard awild = ag.getAttributeWildcard(null);
        if (awild == null) {
            return null;
        }
        Wildcard wild = awild.getWildcard();
        if (wild.matches(fingerprint, false, getConfiguration(), null)) {
            // With skip processing, no validation happens. With strict processing, a global
            // declaration is required, else null. With lax processing, the global declaration is
            // used if present, else xs:anySimpleType.
            if (wild.getProcessContents().equals("skip")) {
                return AnySimpleType.getInstance();
            } else if (wild.getProcessContents().equals("strict")) {
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if (decl != null) {
                    return decl.getType();
                } else {
                    return null;
                }
            } else {
                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(fingerprint);
                if (decl != null) {
                    return decl.getType();
                } else {
                    return AnySimpleType.getInstance();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Get the cardinality of an attribute of this type
     *
     * @param fingerprint the fingerprint of the attribute name
     * @return the cardinality of the attribute use, {@link StaticProperty#ALLOWS_ZERO_OR_ONE} if the
     *         attribute is only allowed by a wildcard, or {@link StaticProperty#ALLOWS_ZERO} if it
     *         is not allowed
     * @throws net.sf.saxon.type.SchemaException
     */

    public int getAttributeUseCardinality(int fingerprint) throws net.sf.saxon.type.SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(fingerprint);
        // A prohibited use is returned with its own cardinality, unlike getAttributeUseType, which
        // skips prohibited uses.
        if (use != null) {
            return use.getCardinality();
        }
        for (UserComplexType ext : getExtensionTypes()) {
            int c = ext.getAttributeUseCardinality(fingerprint);
            if (c != StaticProperty.ALLOWS_ZERO) {
                return c;
            }
        }
        AttributeWildcard awild = ag.getAttributeWildcard(null);
        if (awild == null) {
            return StaticProperty.ALLOWS_ZERO;
        }
        Wildcard wild = awild.getWildcard();
        if (wild.matches(fingerprint, false, getConfiguration(), null)) {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        } else {
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    /**
     * Ask whether the complex type definition permits the element to have any attributes
     *
     * @return true if the element is permitted to have attributes
     */

    public boolean allowsAttributes() {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        if (!ag.getAttributeUses().isEmpty()) {
            return true;
        }
        if (ag.getAttributeWildcard(null) != null) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.allowsAttributes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the content model of this complex type contains any wildcard element particles
     */

    public boolean containsElementWildcard() {
        // A type with no extended particle, for example empty content, contributes no wildcard.
        if (extendedParticle != null && extendedParticle.containsElementWildcard()) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a map indicating the types of all the elements permitted as children of this
     * complex type, including those inherited from base types.
     *
     * @throws net.sf.saxon.type.SchemaException
     */

    public void makeContextDeterminedTypeMapForElements() throws net.sf.saxon.type.SchemaException {
        if (contextDeterminedTypesForElements != null) {
            return;
        }
        contextDeterminedTypesForElements = new IntHashMap<SchemaType>();
        gatherContextDeterminedTypesForElements(contextDeterminedTypesForElements);
    }

    /**
     * The base's entries are added first, so a same-named child of this type overwrites the
     * inherited entry.
     */
    private void gatherContextDeterminedTypesForElements(IntHashMap<SchemaType> map) throws net.sf.saxon.type.SchemaException {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForElements(map);
        }
        Particle p = getParticle();
        if (p != null) {
            IntHashSet children = new IntHashSet();
            p.gatherAllPermittedElements(children, true);
            IntIterator it = children.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                SchemaType type = getElementParticleType(fp, false);
                map.put(fp, type);
            }
        }
    }

    /**
     * Get the type of a child element as determined from this complex type.
     *
     * @param fp fingerprint of the element name in question
     * @return the element type computed from the context in which the element appears, or null
     *         if the map has not been built or the element is not known.
     */

    /*@Nullable*/
    public SchemaType getContextDeterminedTypeForElement(int fp) {
        if (contextDeterminedTypesForElements == null) {
            return null;
        }
        return contextDeterminedTypesForElements.get(fp);
    }

    /**
     * Create a map indicating the types of all the attributes permitted by this
     * complex type, including those inherited from base types.
     *
     * @throws net.sf.saxon.type.SchemaException
     */

    public void makeContextDeterminedTypeMapForAttributes() throws net.sf.saxon.type.SchemaException {
        if (contextDeterminedTypesForAttributes != null) {
            return;
        }
        contextDeterminedTypesForAttributes = new IntHashMap<SimpleType>();
        gatherContextDeterminedTypesForAttributes(contextDeterminedTypesForAttributes);
    }

    /**
     * Prohibited local uses are skipped but not removed, so an entry inherited from the base
     * survives.
     */
    private void gatherContextDeterminedTypesForAttributes(IntHashMap<SimpleType> map) throws net.sf.saxon.type.SchemaException {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForAttributes(map);
        }
        for (AttributeUse use : getAttributeGroup().getAttributeUses()) {
            if (!use.isProhibited()) {
                int fp = use.getFingerprint();
                SimpleType type = getAttributeUseType(fp);
                map.put(fp, type);
            }
        }
    }

    /**
     * Get the type of an attribute as determined from this complex type.
     *
     * @param fp fingerprint of the attribute name in question
     * @return the attribute type computed from the context in which the attribute appears, or null
     *         if the map has not been built or the attribute is not known.
     */

    /*@Nullable*/
    public SimpleType getContextDeterminedTypeForAttribute(int fp) {
        if (contextDeterminedTypesForAttributes == null) {
            return null;
        }
        return contextDeterminedTypesForAttributes.get(fp);
    }

    /**
     * Get the set of all element fingerprints that are permitted by the content model of this
     * complex type (or any extension of this complex type)
     *
     * @param children        the set of fingerprints, to which the element fingerprints of children permitted by this type will be added.
     *                        If the set contains the integer -1, this indicates that the type allows an
     *                        element wildcard.
     * @param ignoreWildcards true if wildcards are to be ignored
     */

    public void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws net.sf.saxon.type.SchemaException {
        Particle p = getParticle();
        // A type with no particle adds nothing, even if extension types would add children. The
        // extensions are only visited after this type's own particle.
        if (p == null) {
            return;
        }
        p.gatherAllPermittedElements(children, ignoreWildcards);
        if (extendedTypes != null) {
            for (Object extendedType : extendedTypes) {
                UserComplexType uct = (UserComplexType) extendedType;
                uct.gatherAllPermittedChildren(children, ignoreWildcards);
            }
        }
    }

    public void gatherAllPermittedDescendants(IntHashSet descendants) throws net.sf.saxon.type.SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }
        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(permittedChildren, false);
        // -1 marks a wildcard. Once a wildcard is present any element may occur, so the set stops
        // growing.
        if (permittedChildren.contains(-1)) {
            descendants.add(-1);
            return;
        }
        IntIterator child = permittedChildren.iterator();
        while (child.hasNext()) {
            int c = child.next();
            // add returns false for a name already seen, which stops recursion through recursive
            // content models.
            if (descendants.add(c)) {
                SchemaType childType = getElementParticleType(c, true);
                if (childType == null) {
                    throw new AssertionError("Child particle " + c + " not found");
                }
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType) childType).gatherAllPermittedDescendants(descendants);
                    } else {
                        descendants.add(-1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Determine the type of a descendant element, wherever it may appear.
     *
     * @param fingerprint - the element name we're interested in
     * @return the type of the descendant element, if it has one, or null if the element
     * does not appear as a descendant. If the descendant element does not have a
     * unique type, we return AnyType
     * @throws net.sf.saxon.type.SchemaException
     */

    /*@Nullable*/
    public SchemaType getDescendantElementType(int fingerprint) throws net.sf.saxon.type.SchemaException {
        // We need to make sure that we don't get stuck on recursive content models (that is,
        // where there is an element A that contains another element A). We do this by checking each
        // content model at most once. We use parentsConsidered to record the content models we have
        // already looked at.

        // set of element types that have been considered for this element
        Set<SchemaType> parentsConsidered = new HashSet<SchemaType>();

        // set of types found for this element
        Set<SchemaType> foundTypes = new HashSet<SchemaType>();

        getDescendantElementTypes(fingerprint, parentsConsidered, foundTypes);


        if (foundTypes.isEmpty()) {
            return null;
        }
        // One distinct type is returned as is. Two or more types collapse to xs:anyType.
        if (foundTypes.size() == 1) {
            Iterator<SchemaType> iter = foundTypes.iterator();
            if (iter.hasNext()) {
                return iter.next();
            }
        }
        return AnyType.getInstance();
    }

    /**
     * Internal method to search for a descendant and return a set of their types. Terminates
     * the search once a type of "anyType" is found.
     *
     * @param fingerprint the element being searched for
     * @param parentsConsidered types of parents traversed in the search
     * @param foundTypes the set of types found so far for the element in question
     */


    private void getDescendantElementTypes(int fingerprint, Set<SchemaType> parentsConsidered, Set<SchemaType> foundTypes)
            throws net.sf.saxon.type.SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }
        SchemaType targetType = getElementParticleType(fingerprint, true);      // Note: this method call may return anyType
        if (targetType != null) {
            foundTypes.add(targetType);
            if (targetType == AnyType.getInstance()) {
                return;         // don't bother going on and looking at the subcontent
            }
        }

        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(permittedChildren, false);
        if (permittedChildren.contains(-1)) {
            foundTypes.add(AnyType.getInstance());
            return;
        }
        IntIterator child = permittedChildren.iterator();
        while (child.hasNext()) {
            int c = child.next();
            SchemaType childType = getElementParticleType(c, true);
            if (childType == null) {
                throw new AssertionError("Child particle " + c + " not found");
            } else if (!parentsConsidered.contains(childType)) {   // prevents repeated search
                parentsConsidered.add(childType);
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType) childType).getDescendantElementTypes(fingerprint, parentsConsidered, foundTypes);
                    } else {
                        // Not a UserComplexType: assume it can contain anything
                        foundTypes.add(childType);
                    }
                }
            }
        }
    }


    /**
     * Determine the cardinality of a descendant element, wherever it may appear.
     *
     * @param fingerprint - the element name we're interested in
     * @return the cardinality of the element summed over all the paths by which it can be reached
     * @throws net.sf.saxon.type.SchemaException
     */

    public int getDescendantElementCardinality(int fingerprint) throws net.sf.saxon.type.SchemaException {
        int cardinality = StaticProperty.ALLOWS_ZERO;

        // result = cardinality of child * cardinality of descendant within child type + ...

        IntHashSet children = new IntHashSet();
        gatherAllPermittedChildren(children, false);
        if (children.contains(-1)) {
            // Can't say anything
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        IntIterator kids = children.iterator();
        while (kids.hasNext()) {
            int childCard;
            SchemaType childType;
            int child = kids.next();

            childCard = getElementParticleCardinality(child, true);

            // is this child the one we're looking for?
            if (child == fingerprint) {
                cardinality = Cardinality.sum(cardinality, childCard);
                // Zero-or-more is the widest cardinality, so no further path can change the
                // answer.
                if (cardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                    // I can stop now; multiple routes to fingerprint will not change
                    return cardinality;
                }
            }

            // If that child has children, we need to check them, too
            childType = getElementParticleType(child, true);
            if (childType != null && childType.isComplexType()) {
                IntHashSet childDescendants = new IntHashSet();
                ((ComplexType) childType).gatherAllPermittedDescendants(childDescendants);

                // if fingerprint is one of those children
                if (childDescendants.contains(fingerprint)) {
                    cardinality =
                            Cardinality.sum(cardinality,
                                    Cardinality.multiply(childCard,
                                                         ((ComplexType) childType).getDescendantElementCardinality(fingerprint)));
                    if (cardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                        // I can stop now; no way to increase the cardinality
                        return cardinality;
                    }
                }
            }
        }
        return cardinality;
    }


    /**
     * Test whether the content model of this complex type is a valid restriction of that of the given base type.
     *
     * @param base the base type
     * @param compiler the schema compiler
     * @return null if this type is subsumed by the base type, otherwise a message explaining why not
     */

    public String isSubsumedBy(ComplexType base, SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        if (base instanceof AnyType) {
            // xs:anyType subsumes all types
            return null;
        } else if (base instanceof Untyped) {
            return "Untyped does not subsume any other type";
        }
        UserComplexType cbase = (UserComplexType) base;

        Wildcard bw = cbase.getOpenContentWildcard();
        Wildcard rw = getOpenContentWildcard();

        // Open content in the restriction but not in the base is allowed only when the base's
        // content is an unbounded optional wildcard. The restriction must add no content of its
        // own, and its open wildcard must be a subset of the base wildcard.
        if (bw == null) {
            if (rw != null) {
                // The restricted type has an open content wildcard but the base type doesn't: this is allowed
                // only if the base type's content is an unbounded wildcard that covers the open content.
                Particle bp = cbase.getParticle();
                if (bp instanceof ElementWildcard
                        && bp.getMinOccurs() == 0 && bp.getMaxOccurs() == -1) {
                    // The cast assumes a non-empty restricted type's particle is a model group.
                    if (isEmptyContent() || ((ModelGroup) getParticle().getTarget()).getContentModelSize() == 0) {
                        if (rw.isSubset(((ElementWildcard) bp).getWildcard(), getNamePool())) {
                            return null;
                        }
                    }
                }
                return "Restricted type has open content; base type does not";
            }
        } else {
            if (rw != null) {

                if (!rw.isSubset(bw, compiler.getNamePool())) {
                    return "Restricted type has an open content wildcard that matches names which are not matched by the open content of the base type";
                } else if (bw.compareStrength(rw) > 0) {
                    return "The processContents on the open content wildcard of the restricted type is weaker than that on the open content wildcard of the base type";
                } else if (!isLocallyEmpty()) {
                    boolean bInterleaved = cbase.getOpenContentMode() == ComplexType.OPEN_CONTENT_INTERLEAVE;
                    boolean rInterleaved = getOpenContentMode() == ComplexType.OPEN_CONTENT_INTERLEAVE;
                    if (rInterleaved && !bInterleaved) {
                        return "Restricted type allows interleaved open content, but base type only allows suffixed open content";
                    }
                }

            }
        }

        return cbase.subsumes(this, compiler);
    }


    /**
     * Test whether a complex type L is a valid restriction of another complex type
     * R. L and R may be the same type. This routine tests ONLY the content model
     * of the two type definitions (it does not consider things like block, final, and
     * whether the two types are anonymous).
     *
     * @param sub the putative restriction.
     * @param compiler the schema compiler
     * @return a non-null message if this type does not subsume the other type. The message
     *         starting with the character "?" indicates that the match is implementation-dependent, i.e.
     *         Saxon was unable to determine whether it would be allowed or not.
     */

    private String subsumes(UserComplexType sub, SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        // The restriction must keep every base assertion; a subset of assertions in the other
        // direction is not checked.
        computeIsAllContent();      // have to do this afresh because the restricted type may have an unmarked xs:all
        if (!sub.getAssertions().containsAll(getAssertions())) {
            return "The assertions defined on complex type " + getDescription() +
                    " are not a subset of the assertions defined on the type " + sub.getDescription();
        }
        sub.computeIsAllContent();
        // The order matters: xs:all on either side bypasses the automaton comparison. An empty
        // restriction only needs the base to be emptiable.
        if (isAllContent()) {
            return AllModelGroup.allSubsumes(this, sub, compiler);
        } else if (sub.isAllContent()) {
            return subsumesAll(sub, compiler);
        } else if (sub.isEmptyContent()) {
            if (isEmptiable()) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        } else {
            return FiniteStateMachine.subsumesMachine(machine, sub.machine, compiler);
        }
    }

    /**
     * Test whether an element particle of the restricted content model is a valid
     * restriction of a corresponding element particle of the base content model.
     */

    public static String elementParticleMatches(/*@NotNull*/ ElementDecl base, /*@NotNull*/ ElementDecl sub,
                                                 /*@NotNull*/ SchemaCompiler compiler) {
        // Case (A) check that declared type of the element is validly derived
        SchemaType baseType = base.getType();
        SchemaType subType = sub.getType();

        // A restriction may only narrow, never widen, the element: it cannot add nillability, and
        // it cannot drop or change a fixed value.
        if (sub.isNillable() && !base.isNillable()) {
            return "Element " + eName(sub) + " in derived type is nillable but element "
                + eName(base) + " in base type is not";
        }
        if (base.getFixedValue() != null) {
            if (sub.getFixedValue() == null) {
                return "Element " + eName(base) + " in base type has a fixed value, but element "
                        + eName(sub) + " in derived type does not";
            } else if (!sub.getFixedValue().getSchemaComparable().equals(base.getFixedValue().getSchemaComparable())) {
                return "Element " + eName(sub) + " in derived type has a different fixed value from element "
                        + eName(base) + " in base type";
            }
        }

        boolean elementTypeOK = true;
        String reason = null;
        // A simple element type is checked with a derivation test. A complex one must reach the
        // base type by following restriction steps only; any extension step fails.
        if (subType.isSimpleType()) {
            reason = UserSimpleType.isTypeDerivationOK((SimpleType) subType, baseType, 0);
            elementTypeOK = reason == null;

        } else {
            // follow the chain of restrictions from the derived element type to the base element type
            while (true) {
                if (baseType.isSameType(subType)) {
                    break;
                } else if (subType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                    elementTypeOK = false;
                    break;
                } else {
                    subType = subType.getBaseType();
                    if (subType == null) {
                        elementTypeOK = false;
                        break;
                    }
                }
            }
        }
        if (!elementTypeOK) {
            return "Type of element " + eName(sub) + " in restricted content model is not validly derived from the " +
                    "type of the corresponding element " + eName(sub) + " in base content model"
                    + (reason == null ? "" : ". " + reason);
        }

        // Case (B): identity constraints. The restricted element must have at least as many
        // constraints of each kind as the base element.

        if (base.getFixedValue() != null) {
            // This check repeats the one above. By this point sub always has a fixed value
            // whenever base does, so getFixedValue cannot be null here.
            if (!base.getFixedValue().getSchemaComparable().equals(sub.getFixedValue().getSchemaComparable())) {
                return "Fixed value of element " + eName(sub) + " in base content model is not reflected in the corresponding " +
                        "element " + eName(sub) + " of the restricted content model";
            }
        }

        IdentityConstraint ic;
        HashSet<IdentityConstraint> baseUniqueSet = new HashSet<IdentityConstraint>(4);
        HashSet<IdentityConstraint> baseKeySet = new HashSet<IdentityConstraint>(4);
        HashSet<IdentityConstraint> baseKeyRefSet = new HashSet<IdentityConstraint>(4);
        for (IdentityConstraintReference icr : base.getIdentityConstraints()) {
            ic = icr.getTarget();
            if (ic instanceof Unique) {
                baseUniqueSet.add(ic);
            } else if (ic instanceof Key) {
                baseKeySet.add(ic);
            } else if (ic instanceof KeyRef) {
                baseKeyRefSet.add(ic);
            }
        }
        HashSet<IdentityConstraint> subUniqueSet = new HashSet<IdentityConstraint>(4);
        HashSet<IdentityConstraint> subKeySet = new HashSet<IdentityConstraint>(4);
        HashSet<IdentityConstraint> subKeyRefSet = new HashSet<IdentityConstraint>(4);
        for (IdentityConstraintReference icr : sub.getIdentityConstraints()) {
            ic = icr.getTarget();
            if (ic instanceof Unique) {
                subUniqueSet.add(ic);
            } else if (ic instanceof Key) {
                subKeySet.add(ic);
            } else if (ic instanceof KeyRef) {
                subKeyRefSet.add(ic);
            }
        }
        // less identity constraints in restriction
        if (baseUniqueSet.size() > subUniqueSet.size()) {
            return "Element " + eName(base) + "in the base type has an xs:unique constraint that " +
                    "is not present in the restricted type";
        }
        // less identity constraints in restriction
        if (baseKeySet.size() > subKeySet.size()) {
            return "Element " + eName(sub) + " in the base type has an xs:key constraint that is not present " +
                    "in the restricted type";
        }
        // less identity constraints in restriction
        if (baseKeyRefSet.size() > subKeyRefSet.size()) {
            return "Element " + eName(sub) + " in the base type has an xs:keyref constraint that is not present " +
                    "in the restricted type";
        }
        if (baseUniqueSet.size() + baseKeySet.size() + baseKeyRefSet.size() > 0) {
            compiler.warning("Saxon is not able to verify that the identity constraints in element " + eName(sub)
                        + " are compatible with those in the the base type", sub);
        }


        // Case (C): element substitution blocking

        if ((base.getBlock() & ~sub.getBlock()) != 0) {
            return "Disallowed substitutions of element " + eName(sub) + "in restricted content model (@block) must be " +
                    "a superset of those in the base content model";
        }

        // Case (D)
        // The corresponding testing of minOccurs and maxOccurs is done by the Particle class

        return null; // indicates success
    }

    private static String eName(/*@NotNull*/ ElementDecl e) {
        return Err.wrap(e.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Test whether a derived type that uses xs:all content is a valid restriction of a given base type
     *
     * @return null if it is a valid restriction, otherwise a message explaining why not
     */

    /*@Nullable*/
    public String subsumesAll(/*@NotNull*/ UserComplexType sub, SchemaCompiler compiler)
            throws net.sf.saxon.type.SchemaException {
        AllModelGroup subAll = (AllModelGroup) sub.getAllCompositor().getGroup();

        // A single-particle xs:all is compared as a sequence. The local particle is swapped
        // temporarily and restored afterwards; an exception from subsumes would leave the swap in
        // place.
        if (subAll.getNumberOfElementParticles() == 1) {
            // An xs:all with a single particle is treated like a sequence containing that particle
            ModelGroup seq = new SequenceModelGroup();
            seq.addParticle(subAll.getSimplifiedContentModel().get(0));
            Particle temp = sub.getParticle();
            sub.setParticle(subAll.getSimplifiedContentModel().get(0));
            String message = subsumes(sub, compiler);
            sub.setParticle(temp);
            return message;
        }

        // Otherwise the base must be a single element wildcard. Every particle must match it, and
        // the summed occurrences must fit its bounds. Example: particles 1..1 and 0..1 give 1..2,
        // which fits a 0..unbounded wildcard.
        Particle base = makeExtendedParticle(compiler);
        EnterpriseConfiguration config = getConfiguration();
        if (base instanceof ElementWildcard) {
            int min = 0;
            int max = 0;
            for (Particle p : subAll.getParticles()) {
                min = min + p.getMinOccurs();
                // A maxOccurs of -1 means unbounded. Adding it here lowers the sum, so the max
                // check can pass wrongly when particles are unbounded.
                max = max + p.getMaxOccurs();
                if (!((ElementWildcard) base).getWildcard().matches(p.getFingerprint(), true, config, this)) {
                    String uri = compiler.getNamePool().getURI(p.getFingerprint());
                    return "The base type does not allow elements in " +
                            ("".equals(uri) ? "no namespace" : "namespace " + uri);
                }
            }
            if (min < base.getMinOccurs()) {
                return "The derived type allows fewer elements to appear than the base type requires in its minOccurs";
            }
            // A negative base maxOccurs means unbounded, so there is no upper limit to check.
            if (base.getMaxOccurs() >= 0 && max > base.getMaxOccurs()) {
                return "The derived type allows more elements to appear than the base type permits in its maxOccurs";
            }
            return null;

        } else {
            return "A type using xs:all cannot be validly derived from this base type";
        }
    }


    /**
     * Analyze an expression to see whether the expression is capable of delivering a value of this
     * type.
     * @param expression the expression to be analyzed
     * @param kind the type of node (attribute or element)
     * @param env the static context
     * @throws net.sf.saxon.trans.XPathException if the expression cannot deliver a value of the correct type
     */

    public void analyzeContentExpression(/*@NotNull*/ Expression expression, int kind, /*@NotNull*/ StaticContext env) throws XPathException
            {
        Configuration config = env.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        for (AttributeUse use : getAttributeGroup().getAttributeUses()) {
            if (use.isRequired()){
                // DISJOINT item types mean that the expression can never yield an attribute node,
                // so a required attribute cannot be produced.
                if (th.relationship(expression.getItemType(th), NodeKindTest.ATTRIBUTE) == TypeHierarchy.DISJOINT) {
                    // the expression cannot deliver attribute nodes, so the result is guaranteed to fail the content model
                    XPathException err = new XPathException("Type " + getDescription() +
                            " defines a mandatory attribute " + config.getNamePool().getDisplayName(use.getFingerprint()) +
                    ", but there is no instruction to create such an attribute");
                    err.setLocator(expression);
                    err.setIsStaticError(true);
                    throw err;
                } else if (expression instanceof Block) {
                    // test each particle of the block in turn for the attribute, but if any particle could deliver anything, accept it

                    Expression[] children = ((Block)expression).getChildren();
                    boolean foundPossible = false;
                    if (children != null) {
                        for (Expression child : children) {
                            if (child instanceof FixedAttribute) {
                                // The name code is masked to its fingerprint before comparison
                                // with the use's fingerprint.
                                if ((((FixedAttribute)child).getAttributeNameCode() & NamePool.FP_MASK) == use.getFingerprint()) {
                                    foundPossible = true;
                                    break;
                                }
                            } else if (th.relationship(child.getItemType(th), NodeKindTest.ATTRIBUTE) != TypeHierarchy.DISJOINT) {
                                // we can't tell for sure at compile-time
                                foundPossible = true;
                                break;
                            }
                        }
                    }
                    if (!foundPossible) {
                        XPathException err = new XPathException("Type " + getDescription() +
                                " defines a mandatory attribute " + config.getNamePool().getDisplayName(use.getFingerprint()) +
                        ", but there is no instruction to create such an attribute");
                        err.setLocator(expression);
                        err.setIsStaticError(true);
                        throw err;
                    }
                }
            }
        }

        if (expression instanceof Block) {
            // test for basic consistency with the schema type
            Expression[] children = ((Block)expression).getChildren();
            if (children == null) {
                return;
            }

            // check that all children are allowed elements
            for (Expression aChildren : children) {
                aChildren.checkPermittedContents(this, env, false);
            }

            // Run the child element constructors with statically known names through the
            // state machine of the content model, to detect content that can never be valid

            if (getFiniteStateMachine() != null && !isAllContent()) {

                State state = getInitialState();
                for (final Expression child : children) {
                    if (child instanceof FixedElement) {       // no check for avt

                        int fingerprint = ((FixedElement)child).getElementName().getFingerprint();
                        // now test whether the automaton can take a transition on this fingerprint

                        Edge edge = state.getTransition(fingerprint, this);
                        if (edge == null) {
                            FiniteStateMachine machine = getFiniteStateMachine();
                            Wildcard openContentWildcard = machine.getOpenContentWildcard();
                            if (openContentWildcard != null && openContentWildcard.matches(fingerprint, true, getConfiguration(), this)) {
                                // open content elements are allowed here if they are interleaved
                                if (machine.isOpenContentInterleaved()) {
                                    // Interleaved open content can appear anywhere without
                                    // changing state. Suffix open content is allowed only from a
                                    // final state, and then moves to SuffixState, which accepts
                                    // nothing else from the content model.
                                    continue;
                                } else if (state.isFinalState()) {
                                    state = SuffixState.getInstance();
                                    continue;
                                }
                            }
                            // The base model is complete and an extension type might allow more,
                            // so the rest cannot be checked statically.
                            if (state.isFinalState() && !getExtensionTypes().isEmpty()) {
                                // an extension type might allow further elements
                                break;
                            }
                            CharSequence sb = state.listAllowedElements();
                            String message;
                            if (state instanceof SuffixState) {
                                message = "The content model does not allow element "
                                        + Err.wrap(getNamePool().getDisplayName(fingerprint), Err.ELEMENT)
                                        + " to appear after an element that matches the suffix open content wildcard. ";
                            } else {
                                message = "The content model does not allow element "
                                        + Err.wrap(getNamePool().getDisplayName(fingerprint), Err.ELEMENT) + " to appear here"
                                        + (openContentWildcard == null ? "" : " (it does not match the open content wildcard)") + ". "
                                        + sb.toString();
                            }
                            XPathException ve = new XPathException(message);
                            ve.setErrorCode("XPTY0004");
                            ve.setLocator(child);

                            throw ve;
                        }
                        try {
                            state = edge.makeTransition(state);
                        } catch (ValidationException e) {
                            XPathException ve = new XPathException(e.getMessage());
                            ve.setErrorCode("XPTY0004");
                            ve.setLocator(expression);
                            throw ve;
                        }

                    } else {

                        // if the child is not a fixed element, give up unless it cannot deliver an element
                        ItemType t = child.getItemType(th);
                        if (th.relationship(t, NodeKindTest.ELEMENT) != TypeHierarchy.DISJOINT) {
                            // Once a child might produce elements of unknown name, the sequence
                            // cannot be simulated, so the check gives up without error.
                            return;
                        }
                    }
                } // end of loop over children of the block

                // if we get this far, check whether the automaton can get to the final state. This is reliable only
                // if we have examined all the children, which will be true only if the content of the complex element/attribute
                // constructor contains nothing but element constructors with statically known names

                if (!state.isFinalState()) {
                    int len = children.length;
                    if (len == 0) {
                        XPathException ve = new XPathException("The generated content is empty: the schema requires at least one child element");
                        ve.setErrorCode("XPTY0004");
                        ve.setLocator(expression);
                        throw ve;
                    } else {
                        XPathException ve = new XPathException("The generated content is incomplete: the schema requires further child elements");
                        ve.setErrorCode("XPTY0004");
                        ve.setLocator(children[len - 1]);
                        throw ve;
                    }
                }
            }

        } else {
            expression.checkPermittedContents(this, env, true);
        }

    }

    public AtomicSequence atomize(NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            // A nilled element has an empty typed value, whatever its content type.
            if (node.isNilled()) {
                return new AtomicArray(EmptyIterator.emptyIterator());
            }
            try {
                return getSimpleContentType().atomize(node);
            } catch (UnresolvedReferenceException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        }
        if (isMixedContent()) {
            if (node.isNilled()) {
                return new AtomicArray(EmptyIterator.emptyIterator());
            }
            // Mixed content atomizes to the whole string value as untypedAtomic.
            return new UntypedAtomicValue(node.getStringValueCS());
        }
        if (isEmptyContent()) {
            return new AtomicArray(EmptyIterator.emptyIterator());
        }
        XPathException err = new XPathException("Cannot get the typed value of an element with element-only content");
        err.setErrorCode("FOTY0012");
        err.setIsTypeError(true);
        throw err;
    }

    /**
     * Check that a complex type is validly derived from a given type,
     * following the rules for complex type definitions in XML Schema
     * @param derived the derived type
     * @param base the type from which the derived type is required to be derived
     * @param block the derivations that are blocked by the relevant element declaration
     * @throws SchemaException if the derivation is not allowed
     */

    public static void checkTypeDerivation(ComplexType derived, /*@NotNull*/ SchemaType base, int block)
            throws SchemaException {

        boolean sameType = derived.isSameType(base);

        if (!sameType) {
            // The bitwise AND tests whether the derivation method's bit is blocked.
            if ((derived.getDerivationMethod() & block) != 0) {
                throw new SchemaException("Derivation of the requested type "
                        + derived.getDescription() + " is blocked either by the base type "
                        + derived.getDescription() + " or by the element declaration");
            }
        }

        // A type is always validly derived from itself, even when block is set.
        if (sameType) {
            return;
        }

        // A null base is treated as xs:anyType. Reaching xs:anyType without matching means the
        // types are unrelated.
        SchemaType baseTypeOfD = derived.getBaseType();
        if (baseTypeOfD == null) {
            baseTypeOfD = AnyType.getInstance();
        }

        if (base.isSameType(baseTypeOfD)) {
            return;
        }

        if (baseTypeOfD == AnyType.getInstance()) {
            throw new SchemaException("The requested type " + derived.getDescription()
                    + " is not derived from the declared type " + base.getDescription());
        }

        // Recurses up the chain with the same block mask. A simple ancestor is checked with the
        // simple-type derivation rule instead.
        if (baseTypeOfD.isComplexType()) {
            try {
                checkTypeDerivation((ComplexType) baseTypeOfD, base, block);
            } catch (SchemaException err) {
                throw new SchemaException("The requested type " + derived.getDescription()
                        + " is not validly derived from the declared type " + base.getDescription());
            }

        } else {
            String err = UserSimpleType.isTypeDerivationOK((SimpleType) baseTypeOfD, base, block);
            if (err != null) {
                throw new SchemaException("The requested type " + derived.getDescription()
                        + " is not validly derived from the declared type " + base.getDescription() + ". " + err);
            }
        }

    }


    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // For a precompiled schema, only the derived fields are rebuilt, without revalidation. The
        // base is done first so its combined attributes exist. The raw particle is used directly,
        // because its form is already final, and a null compiler is passed to skip validation. A
        // type already valid (status VALIDATED) is left alone.
        if (getValidationStatus() != SchemaComponent.VALIDATED) {
            SchemaType base = getBaseType();
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).elaborate(compiler);
            }

            xsdVersion = compiler.getLanguageVersion();

            // init aux fields only

            extendedParticle = particle;
            if (particle != null) {
                particle.elaborate(compiler);
            }
            makeCombinedAttributeGroup(null);
            computeIsAllContent();
            extendedAttributes.buildCounterMap();
            for (AttributeUse att : extendedAttributes.getAttributeUses()) {
                att.elaborate(compiler);
            }
            makeContextDeterminedTypeMapForAttributes();
            makeContextDeterminedTypeMapForElements();
            setValidationStatus(SchemaComponent.VALIDATED);
        }
    }

    @Override
    public void serialize(/*@NotNull*/ SchemaModelSerializer serializer) throws XPathException {

        String id = serializer.getId(this, true);

        serializer.startElement("complexType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());  // local part of name
            if (getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        if (finalProhibitions != 0) {
            // The ternary on the extension line always yields an empty prefix, since ex starts
            // empty.
            String ex = "";
            if ((finalProhibitions & SchemaType.DERIVATION_EXTENSION) != 0) {
                ex = (ex.length() == 0 ? "" : " ") + "extension";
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
            serializer.emitAttribute("block", dis);
        }

        serializer.emitAttribute("derivationMethod", (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION ? "extension" : "restriction"));
        serializer.emitAttribute("abstract", isAbstract() ? "true" : "false");
        String varietyName;
        switch (variety) {
            case ComplexType.VARIETY_EMPTY:
                varietyName = "empty";
                break;
            case ComplexType.VARIETY_SIMPLE:
                varietyName = "simple";
                break;
            case ComplexType.VARIETY_MIXED:
                varietyName = "mixed";
                break;
            default:
                varietyName = "element-only";
        }

        serializer.emitAttribute("variety", varietyName);
        if (isSimpleContent()) {
            SimpleType st = getSimpleContentType();
            serializer.emitAttribute("simpleType", serializer.getTypeLink(st));
        }

        // Open content is written only in interleave or suffix mode; absent and "none" modes are
        // omitted.
        if (!(openContentWildcard == null || openContentMode == ComplexType.OPEN_CONTENT_ABSENT || openContentMode == ComplexType.OPEN_CONTENT_NONE)) {
            String modeName;
            switch (openContentMode) {
                case ComplexType.OPEN_CONTENT_INTERLEAVE:
                    modeName = "interleave";
                    break;
                case ComplexType.OPEN_CONTENT_SUFFIX:
                    modeName = "suffix";
                    break;
                default:
                    throw new IllegalStateException("openContent mode must be suffix or interleave");
            }

            String openContentId = serializer.getId(openContentWildcard, false);
            serializer.startElement("openContent");
            serializer.emitAttribute("mode", modeName);
            serializer.emitAttribute("wildcard", openContentId);
            serializer.endElement();
        }

        getCombinedAttributeGroup().serializeContents(serializer);

        if (isComplexContent()) {
            Particle particle = getParticle();
            if (particle != null) {
                particle.serializeParticle(serializer);
            }

            // write the state machine (if there is one)
            if (machine.getInitialState() != null ) {
                // A complex type with no initial state has not been compiled, so no machine is
                // written.
                machine.serialize(serializer);
            }
        }
        if (hasAssertions()) {
            for (Assertion assertion : getAssertions()) {
                assertion.serialize(serializer);
            }
        }

        serializer.endElement();

    }

    /**
     * Get the schema component representing this type as a function item.
     *
     * @return the component as a function item
     */
    /*@NotNull*/
    public FunctionItem getComponentAsFunction() {
        return getComponentAsFunction(this);
    }

    /**
     * Returns a one-argument function item that maps property names, as in the XSD component
     * model, to values. Unknown keys give the empty sequence.
     */
    public static FunctionItem getComponentAsFunction(final ComplexType type) {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Complex Type Definition");
                }

                if (key.equals("implementation")) {
                    return new ObjectValue(type);
                }

                if (key.equals("name")) {
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                    }
                }
                if (key.equals("target namespace")) {
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new AnyURIValue(type.getTargetNamespace());
                    }
                }

                if (key.equals("base type definition")) {
                    SchemaType bt = type.getBaseType();
                    return UserSchemaComponent.componentAsFunction(bt);
                }

                if (key.equals("final")) {
                    List<StringValue> list = new ArrayList<StringValue>();
                    int f = type.getFinalProhibitions();
                    if ((f & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        list.add(new StringValue("restriction"));
                    }
                    if ((f & SchemaType.DERIVATION_EXTENSION) != 0) {
                        list.add(new StringValue("extension"));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }

                if (key.equals("context")) {
                    if (type instanceof UserComplexType && !type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return EmptySequence.getInstance();
                    }
                }

                if (key.equals("derivation method")) {
                    return new StringValue(type.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION ? "restriction" : "extension");
                }

                if (key.equals("abstract")) {
                    return BooleanValue.get(type.isAbstract());
                }

                if (key.equals("attribute uses")) {
                    if (type instanceof UserComplexType) {
                        List<FunctionItem> list = new ArrayList<FunctionItem>();
                        for (AttributeUse use : ((UserComplexType) type).getAttributeGroup().getLocalAttributes()) {
                            list.add(use.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }
                }

                if (key.equals("attribute wildcard")) {
                    if (type instanceof UserComplexType) {
                        AttributeWildcard wild = ((UserComplexType) type).getAttributeGroup().getLocalAttributeWildcard();
                        // A type with no local attribute wildcard yields the empty sequence.
                        if (wild == null) {
                            return EmptySequence.getInstance();
                        }
                        return wild.getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                }


                if (key.equals("content type")) {

                    Callable contentType = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();

                            if (key.equals("class")) {
                                return new StringValue("Content Type");
                            }

                            if (key.equals("variety")) {
                                String variety;
                                switch (type.getVariety()) {
                                    case ComplexType.VARIETY_EMPTY:
                                        variety = "empty";
                                        break;
                                    case ComplexType.VARIETY_ELEMENT_ONLY:
                                        variety = "element-only";
                                        break;
                                    case ComplexType.VARIETY_MIXED:
                                        variety = "mixed";
                                        break;
                                    default:
                                        variety = "simple";
                                        break;
                                }
                                return new StringValue(variety);
                            }

                            if (key.equals("particle")) {
                                // The casts assume that a type with mixed or element-only variety
                                // is a UserComplexType with a non-null extended particle.
                                if (type.getVariety() == ComplexType.VARIETY_MIXED || type.getVariety() == ComplexType.VARIETY_ELEMENT_ONLY) {
                                    return ((UserComplexType) type).getParticle().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }

                            if (key.equals("open content")) {
                                if (type instanceof UserComplexType) {
                                   final UserComplexType ctype = (UserComplexType)type;
                                   final String mode = ctype.getOpenContentModeString();
                                   if ("interleave".equals(mode) || "suffix".equals(mode)) {

                                        Callable open = new Callable() {
                                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                                String key = arguments[0].head().getStringValue();

                                                if (key.equals("class")) {
                                                    return new StringValue("Open Content");
                                                }

                                                if (key.equals("mode")) {
                                                    return new StringValue(mode);
                                                }

                                                if (key.equals("wildcard")) {
                                                    return ctype.getOpenContentWildcard().getComponentAsFunction();
                                                }

                                                return EmptySequence.getInstance();
                                            }
                                        };

                                        // Built only for interleave or suffix mode; other modes
                                        // report no open content.
                                        return new CallableFunctionItem(null, 1, open, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
                                    } else {
                                        return EmptySequence.getInstance();
                                    }
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }

                            if (key.equals("simple type definition")) {
                                if (type.isSimpleContent()) {
                                    SimpleType simpleContentType = type.getSimpleContentType();
                                    return UserSchemaComponent.componentAsFunction(simpleContentType);
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }

                            return EmptySequence.getInstance();

                        }
                    };

                    return new CallableFunctionItem(null, 1, contentType, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);

                }

                if (key.equals("prohibited substitutions")) {
                    List<StringValue> list = new ArrayList<StringValue>();
                    int s = type.getBlock();
                    if ((s & SchemaType.DERIVATION_EXTENSION) != 0) {
                        list.add(new StringValue("extension"));
                    }
                    if ((s & SchemaType.DERIVATION_RESTRICTION) != 0) {
                        list.add(new StringValue("restriction"));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }

                if (key.equals("assertions")) {
                    if (type instanceof UserComplexType) {
                        List<FunctionItem> list = new ArrayList<FunctionItem>();
                        for (Assertion assertion : ((UserComplexType) type).getAssertions()) {
                            list.add(assertion.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list);
                    } else {
                        return EmptySequence.getInstance();
                    }

                }

                return EmptySequence.getInstance();
            }
        };

        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);

    }


}
