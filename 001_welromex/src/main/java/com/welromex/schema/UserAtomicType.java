package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SingletonSet;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Atomic type in the schema component model, perhaps a local (anonymous) type
 * used within a complex type definition
 */
public class UserAtomicType extends UserSimpleType implements AtomicType {

    /**
     * Cache for isNamespaceSensitive. It is null until first asked, then filled from the base-type
     * chain and kept, so later changes to the base type are not reflected.
     */
    private Boolean namespaceSensitive;

    /**
     * Facet classes permitted for each group of primitive types. validate picks one set by
     * primitive fingerprint and checks each facet's exact runtime class, so a facet subclass
     * passes only if it is listed itself.
     */
    private static final Set<Class> STRING_FACETS = new HashSet<Class>(16);
    private static final Set<Class> BOOLEAN_FACETS = new HashSet<Class>(16);
    private static final Set<Class> ORDERED_FACETS = new HashSet<Class>(16);
    private static final Set<Class> CALENDAR_FACETS = new HashSet<Class>(16);
    private static final Set<Class> DECIMAL_FACETS = new HashSet<Class>(16);

    static {
        STRING_FACETS.add(LengthFacet.class);
        STRING_FACETS.add(MinLengthFacet.class);
        STRING_FACETS.add(MaxLengthFacet.class);
        STRING_FACETS.add(PatternFacet.class);
        STRING_FACETS.add(EnumerationFacet.class);
        STRING_FACETS.add(EnumerationFacetSet.class);
        STRING_FACETS.add(WhitespaceFacet.class);
        STRING_FACETS.add(AssertionFacet.class);
        STRING_FACETS.add(PreprocessFacet.class);

        BOOLEAN_FACETS.add(PatternFacet.class);
        BOOLEAN_FACETS.add(WhitespaceFacet.class);
        BOOLEAN_FACETS.add(AssertionFacet.class);
        BOOLEAN_FACETS.add(PreprocessFacet.class);

        ORDERED_FACETS.add(PatternFacet.class);
        ORDERED_FACETS.add(EnumerationFacet.class);
        ORDERED_FACETS.add(EnumerationFacetSet.class);
        ORDERED_FACETS.add(WhitespaceFacet.class);
        ORDERED_FACETS.add(MinInclusiveFacet.class);
        ORDERED_FACETS.add(MaxInclusiveFacet.class);
        ORDERED_FACETS.add(MinExclusiveFacet.class);
        ORDERED_FACETS.add(MaxExclusiveFacet.class);
        ORDERED_FACETS.add(AssertionFacet.class);
        ORDERED_FACETS.add(PreprocessFacet.class);

        CALENDAR_FACETS.add(PatternFacet.class);
        CALENDAR_FACETS.add(EnumerationFacet.class);
        CALENDAR_FACETS.add(EnumerationFacetSet.class);
        CALENDAR_FACETS.add(WhitespaceFacet.class);
        CALENDAR_FACETS.add(MinInclusiveFacet.class);
        CALENDAR_FACETS.add(MaxInclusiveFacet.class);
        CALENDAR_FACETS.add(MinExclusiveFacet.class);
        CALENDAR_FACETS.add(MaxExclusiveFacet.class);
        CALENDAR_FACETS.add(ExplicitTimezoneFacet.class);
        CALENDAR_FACETS.add(AssertionFacet.class);
        CALENDAR_FACETS.add(PreprocessFacet.class);

        // Only this set admits the digit facets. ExplicitTimezoneFacet appears only in
        // CALENDAR_FACETS, and the length facets only in STRING_FACETS.
        DECIMAL_FACETS.add(TotalDigitsFacet.class);
        DECIMAL_FACETS.add(FractionDigitsFacet.class);
        DECIMAL_FACETS.add(PatternFacet.class);
        DECIMAL_FACETS.add(EnumerationFacet.class);
        DECIMAL_FACETS.add(EnumerationFacetSet.class);
        DECIMAL_FACETS.add(WhitespaceFacet.class);
        DECIMAL_FACETS.add(MinInclusiveFacet.class);
        DECIMAL_FACETS.add(MaxInclusiveFacet.class);
        DECIMAL_FACETS.add(MinExclusiveFacet.class);
        DECIMAL_FACETS.add(MaxExclusiveFacet.class);
        DECIMAL_FACETS.add(AssertionFacet.class);
        DECIMAL_FACETS.add(PreprocessFacet.class);
    }

    /**
     * Create a UserAtomicType
     * with no name, no derivation method, and no base type
     *
     * @param config The configuration
     */

    public UserAtomicType(EnterpriseConfiguration config) {
        setConfiguration(config);
    }


    /**
     * Determine whether this is an atomic type
     *
     * @return true
     */
    @Override
    public boolean isAtomicType() {
        return true;
    }

    /**
     * Determine whether this is a plain type (not a list or union)
     * @return true
     */

    public boolean isPlainType() {
        return true;
    }

    @Override
	public boolean isIdType() {
        // ID-ness comes from the base type, so a restriction of an ID type is itself an ID type.
        return getBaseType().isIdType();
    }

    @Override
	public boolean isIdRefType() {
        return getBaseType().isIdRefType();
    }

    public boolean isBuiltInType() {
        return false;
    }

    public StructuredQName getTypeName() {
        if (isAnonymousType()) {
            // A type whose name is in the anonymous-type namespace also reports no name here.
            return null;
        }
        return getNamePool().getStructuredQName(getNameCode());
    }


    /**
     * Determine whether this is a primitive atomic type. Always false in this implementation.
     */

    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Determine whether the datatype is ordered,
     * that is, whether it supports the lt/gt operators.
     * @param optimistic ignored; the primitive type is always asked non-optimistically
     * @return true if the primitive type of this type is ordered
     */

    public boolean isOrdered(boolean optimistic) {
        return ((AtomicType) getPrimitiveItemType()).isOrdered(false);
    }

    /**
     * Ask whether this type is an abstract type, that is, whether it
     * cannot have instances that are not also instances of some concrete type
     * @return false for a user-defined atomic type
     */

    public boolean isAbstract() {
        return false;
    }




    /**
     * VALIDATION OF SIMPLE TYPES
     *
     * @param compiler The schema compiler
     * @return true if the type is valid, false if an error was reported
     * @throws net.sf.saxon.type.SchemaException if the type is not valid
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // A false result from the base-class checks stops here, before the base type is resolved
        // or any facet is examined.
        if (!super.validate(compiler)) return false;

        // The reference is resolved before getPrimitiveType runs, because that method asks the
        // base type whether it is atomic.
        if (getBaseType() instanceof SimpleTypeDefinition) {
            // resolve the base type reference to the simple type now
            SimpleType st = ((SimpleTypeDefinition) getBaseType()).getSimpleType();
            getBaseTypeReference().setTarget(st);
        }
        int primitiveCode = getPrimitiveType();

        // select the facets allowed for the fingerprint of the primitive type
        Set<Class> allowedFacets = null;
        // Primitive fingerprints are grouped by the facet set that applies. Any fingerprint not
        // listed leaves allowedFacets null, so every facet on such a type is rejected, while a
        // type with no facets still passes.
        switch (primitiveCode) {

            case StandardNames.XS_STRING:
            case StandardNames.XS_HEX_BINARY:
            case StandardNames.XS_BASE64_BINARY:
            case StandardNames.XS_ANY_URI:
            case StandardNames.XS_QNAME:
            case StandardNames.XS_NOTATION:
                allowedFacets = STRING_FACETS;
                break;
            case StandardNames.XS_BOOLEAN:
                allowedFacets = BOOLEAN_FACETS;
                break;
            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_INTEGER:
                allowedFacets = DECIMAL_FACETS;
                break;
            case StandardNames.XS_FLOAT:
            case StandardNames.XS_DOUBLE:
            case StandardNames.XS_DURATION:
            case StandardNames.XS_YEAR_MONTH_DURATION:
            case StandardNames.XS_DAY_TIME_DURATION:
                allowedFacets = ORDERED_FACETS;
                break;
            case StandardNames.XS_DATE_TIME:
            case StandardNames.XS_TIME:
            case StandardNames.XS_DATE:
            case StandardNames.XS_G_YEAR_MONTH:
            case StandardNames.XS_G_YEAR:
            case StandardNames.XS_G_MONTH_DAY:
            case StandardNames.XS_G_DAY:
            case StandardNames.XS_G_MONTH:
                allowedFacets = CALENDAR_FACETS;
                break;
            default:
                break;
        }
        // Checking stops at the first disallowed facet. The error names that facet and the
        // primitive type.
        for (Facet fac : getExtendedFacetList()) {
            if (allowedFacets == null || !allowedFacets.contains(fac.getClass())) {
                compiler.error("The " + fac.getName() + " facet is not applicable to types derived from "
                        + getNamePool().getDisplayName(primitiveCode), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Test whether a given item conforms to this type
     *
     * @param item    The item to be tested
     * @param context The XPath dynamic evaluation context
     * @return true if the item is an instance of this type; false otherwise
     */

    public boolean matches(Item item, XPathContext context) {
        return matchesItem(item, false, context.getConfiguration());
    }

    /**
     * Test whether a given item conforms to this type
     *
     * @param item                The item to be tested
     * @param allowURIPromotion   True if an xs:anyURI value is acceptable as an instance of
     *                            xs:string.
     * @param th                  The Configuration
     * @return true if the item is an instance of this type; false otherwise
     */

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration th) {
        if (item instanceof AtomicValue) {
            AtomicValue av = (AtomicValue) item;
            TypeHierarchy hierarchy = th.getTypeHierarchy();
            AtomicType type = av.getItemType();
            // Comparing fingerprints settles the exact-type case without consulting the hierarchy.
            // allowURIPromotion is not consulted, and items that are not atomic values never
            // match.
            return type.getFingerprint() == this.getFingerprint() ||
                    hierarchy.isSubType(type, this);
        } else {
            return false;
        }
    }



    /**
     * Validate a value
     *
     * @param value              The value to be validated
     * @param nsResolver         a NamespaceResolver used to resolve any namespace prefixes appearing
     *                           in the content of values. If null and the type is namespace-sensitive,
     *                           an UnsupportedOperationException is thrown.
     * @param rules The conversion rules for the configuration
     * @return null if the value is valid, otherwise a ValidationFailure
     */

    public ValidationFailure validateContent(CharSequence value,
                                             NamespaceResolver nsResolver,
                                             ConversionRules rules) {
        ValidationFailure result = null;
        StringConverter converter = rules.getStringConverter(this);
        // A missing resolver is an error only for namespace-sensitive types; other types ignore
        // it.
        if (isNamespaceSensitive()) {
            if (nsResolver == null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            converter.setNamespaceResolver(nsResolver);
        }
        ConversionResult cr = converter.convertString(value);
        // Any result that is not a ValidationFailure counts as success, and the converted value is
        // discarded.
        if (cr instanceof ValidationFailure) {
            result = (ValidationFailure) cr;
        }
        return result;
    }

    /**
     * Get the typed value
     *
     * @param value              The string value
     * @param nsResolver         a NamespaceResolver used to resolve any namespace prefixes appearing
     *                           in the content of values.
     * @param rules The conversion rules for the configuration
     * @return the typed value
     * @throws ValidationException if the string is not a valid instance of this type
     */

    /*@Nullable*/
    public AtomicSequence getTypedValue(CharSequence value,
                                        /*@Nullable*/ NamespaceResolver nsResolver,
                                        ConversionRules rules) throws ValidationException {
        StringConverter converter = rules.getStringConverter(this);
        assert (converter != null);
        if (isNamespaceSensitive()) {
            converter.setNamespaceResolver(nsResolver);
        }
        ConversionResult val = converter.convertString(value);
        return val.asAtomic();
    }

    public ItemType getSuperType(TypeHierarchy th) {
        ItemType superType = null;
        try {
            // If the base is not an ItemType (for example a complex type), the failure is logged
            // with this type's description and the same ClassCastException is rethrown.
            superType = (ItemType)getBaseType();
            return superType;
        } catch (ClassCastException err) {
            getConfiguration().getStandardErrorOutput().println("Internal failure on type "
                + getDescription());
            throw err;
        }
    }

    /**
     * Get the primitive item type from which this type is derived.
     *
     * @return the primitive type, or this type if the base type is not a plain type
     */

    public ItemType getPrimitiveItemType() {
        try {
            ItemType superType = (ItemType)getBaseType();
            // A base that is not plain (a list or union) ends the walk, and this type stands as
            // its own primitive item type.
            if (!superType.isPlainType()) {
                return this;
            } else {
                return superType.getPrimitiveItemType();
            }

        } catch (ClassCastException err) {
            // A base that is not an ItemType is tolerated only when this type's own fingerprint is
            // primitive.
            if(Type.isPrimitiveType(getFingerprint()))
                 return this;
            getConfiguration().getStandardErrorOutput().println("Internal failure on type "
                + getDescription());
            throw err;
        }
    }

    public int getPrimitiveType() {
        SchemaType type = getBaseType();
        // For an atomic base the primitive code comes from the base; otherwise this type's own
        // fingerprint is returned.
        if(type.isAtomicType()){
            return ((AtomicType)type).getPrimitiveType();
        }else{
            return getFingerprint();
        }
    }

    /**
     * Determine whether this simple type is namespace-sensitive (that is, whether it is derived
     * from xs:QName or xs:NOTATION)
     *
     * @return true if this type is namespace sensitive
     */

    public boolean isNamespaceSensitive() {
        Boolean ns = namespaceSensitive;
        if (ns == null) {
            SimpleType st = this;
            int fp = st.getFingerprint();
            // Each step must reach a simple type or a complex type with simple content, or the
            // cast fails. The walk ends at the first ancestor with fingerprint 1023 or below.
            while (fp > 1023) { // user-defined type
                SchemaType bt = st.getBaseType();
                if (bt instanceof ComplexType) {
                    // complex type with simple content
                    st = ((ComplexType) bt).getSimpleContentType();
                } else {
                    st = (SimpleType) bt;
                }
                fp = st.getFingerprint();
            }
            // Only that first ancestor's fingerprint decides the result, and the answer is cached
            // for later calls.
            ns = fp == StandardNames.XS_QNAME || fp == StandardNames.XS_NOTATION;
            namespaceSensitive = ns;
        }
        return ns;
    }


    //////////////////////////////////////////////////////////////////////////////////
    // Support for SchemaStructure objects
    //////////////////////////////////////////////////////////////////////////////////


    /**
     * Method must be implemented by all SchemaStructure subclasses to serialize
     * information about the object as defined by the XML Schema Component Representation
     * specification.
     *
     * @param out The focus for generated output
     */
    @Override
	public void serializeVariety(SchemaModelSerializer out) throws XPathException {
        out.emitAttribute("variety", "atomic");
        // The primitive type's local name is emitted with a leading '#'; a primitive named
        // "decimal" gives "#decimal".
        out.emitAttribute("primitiveType", '#' + ((AtomicType) getPrimitiveItemType()).getName());
    }

     /**
     * Method must be implemented by all SchemaStructure subclasses to visit components
     * for top level objects (i.e. objects that have a schema name).
     *
     * @param visitor The visitor class
     */
     @Override
	public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(this);
    }

    /**
     * Get the set of plain types that are members of this type. For an atomic type
     * this is the type itself.
     *
     * @return a singleton set containing this type
     */
    @Override
	public Set<PlainType> getPlainMemberTypes() {
        // A new set is built on every call.
        return new SingletonSet<PlainType>(this);
    }

    /**
     * Get the default priority when this SimpleType is used in a Match pattern.
     *
     * @return the default priority
     */

    public double getDefaultPriority() {
        int derivationDepth = 0;
        AtomicType parent = (AtomicType) getBaseType();
        // count the derivation steps up to the root atomic type
        while (!(parent.getFingerprint() == StandardNames.XS_ANY_ATOMIC_TYPE)) {
            derivationDepth++;
            parent = (AtomicType) parent.getBaseType();
        }
        return derivationDepth;

    }

    /**
     * Get the item type of the atomic values produced by atomizing this type
     *
     * @return this type
     */

    public AtomicType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable() {
        return true;
    }

    public String getSharedInstance(String value) {
        // The facet is looked up by EnumerationFacet.class but cast to EnumerationFacetSet, so
        // whatever is stored under that key must be a set. Without an enumeration the input string
        // is returned unchanged.
        EnumerationFacetSet es = (EnumerationFacetSet) getFacet(EnumerationFacet.class);
        if (es == null) {
            return value;
        } else {
            return es.getSharedInstance(value);
        }
    }

    /**
     * Return the type name as a string (for diagnostics)
     */

    @Override
    public String toString() {
        return getNamePool().getEQName(getFingerprint());
    }

    /**
     * Equal fingerprints give equal hashes, matching isSameType, which requires equal
     * fingerprints. All unnamed types hash to -1.
     */
    @Override
    public int hashCode() {
        return getFingerprint();
    }


    /**
     * Check whether a value conforms to this simple type.
     * @param value the value to be checked
     * @param lexicalValue the original string value before whitespace normalization (may be needed for QNames)
     * @param rules the conversion rules for the configuration
     * @return null if validation succeeds, or a ValidationFailure describing the validation failure if it fails
     */
    @Override
    public ValidationFailure validate(AtomicValue value, CharSequence lexicalValue, ConversionRules rules) {
        // Only a non-primitive built-in base gets its own lexical check, done with no namespace
        // resolver. Its failure is returned before any facet is checked.
        BuiltInAtomicType base = (BuiltInAtomicType)getBuiltInBaseType();
        if (!base.isPrimitiveType()) {
            ValidationFailure vf = base.validateContent(lexicalValue, null, rules);
            if (vf != null) {
                return vf;
            }
        }
        return checkAgainstFacets(value, lexicalValue, getExtendedFacetList(), rules);
    }
}
