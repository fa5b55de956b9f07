package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.io.Serializable;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * Abstract class for a simple type facet.
*/


public abstract class Facet implements Serializable {

    private boolean fixed = false;
    private String message = null;

    public Facet() {
    }

    /**
     *  Set whether the facet is marked as fixed.
     */

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Determine whether the facet is constraining, that is, whether it makes the set of allowed
     * values any more restricted. This is actually true of all facets except in some rare cases.
     */

    public boolean isConstraining() {
        return true;
    }

    /**
     * Set the message associated with enumeration or pattern facet's assertion
     * @param message the message to be set
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the message associated with enumeration or pattern facet's assertion
     */

    public String getMessage() {
        return message;
    }

    /**
     * Method to get facet name
     */

    public abstract String getName();

    /**
     * Method to get the facet value as a string
     */

    public abstract String getValue();

    /**
     * Method to get the facet value as a long
     * (applicable only to minLength, maxLength, totalDigits, fractionDigits)
     * @throws java.lang.NumberFormatException if the value is not numeric (or is out of range for a long)
     */

    public long toLong() throws NumberFormatException {
        // Subclasses holding a numeric value override this; for others, a non-numeric value or one
        // beyond the long range raises NumberFormatException.
        return Long.parseLong(getValue());
    }

    /**
     * Method to check consistency when base type is a user-defined type
     *
     * @param type     the datatype being defined
     * @param base     the base type
     * @param compiler the schema compiler
     * @throws SchemaException if the facet is invalid in combination with the facets
     *                               of the base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {
        // Default: no action
    }

    /**
     * Method to determine whether the condition is new for this type, that is, whether it adds
     * restrictions not present on the base type
     * @param base the base type
     * @return true if the facet is present on the type definition, and the base type does not
     * have a facet with the same name and value
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        // The lookup is keyed on the runtime subclass, so a MaxLengthFacet is compared only with
        // the base type's MaxLengthFacet, never with another facet kind.
        Class thisClass = getClass();
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(thisClass);
            // A facet is new if the base has no facet of this class or has one with a different
            // string value; equal strings such as "5" and "5" count as inherited, but "5" and "05"
            // would count as new.
            return (f == null || !getValue().equals(f.getValue()));
        }
        // Any base other than a UserSimpleType is treated as carrying no facets, so every facet on
        // the derived type counts as newly introduced.
        return true;
    }

    /**
     * Method to test whether an atomic value satisfies the facet invariant
     *
     * @param value the value to be tested
     * @return true if the item is accepted, false if it is rejected
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Method to test a list value against the facet. By default this is not supported,
     * and subclasses that apply to list values must override it.
     * @param value the supplied (atomic) value
     * @return true if the supplied value passes the test, otherwise false
     */

    public boolean testListValue(AtomicSequence value) {
        // Facets that apply to list types must override this; calling it on any other facet fails
        // rather than silently accepting the list.
        throw new UnsupportedOperationException(
                "The " + getName() + " facet is not applicable to list values");
    }

    /**
     * Method to test a supplied length against the length facet
     * @param length the length of the supplied value
     * @return true if the supplied length passes the test
     */

    public boolean testLength(int length) {
        // Default accepts every length; only the length-based facets override it to constrain.
        return true;
    }

    /**
     * Get the whitespace action for this facet
     * @return 0, meaning whitespace is preserved
     */

    public int getWhitespaceAction() {
        return 0;
    }

    /**
     * Serialize the facet as a schema-for-schemas element
     *
     * @param serializer the serializer to which the facet is to be sent
     * @throws net.sf.saxon.trans.XPathException if an error occurs in the serialization process
     */

    public void serializeFacet(SchemaModelSerializer serializer)
    throws XPathException {
        serializer.startElement(getName());
        // The value is checked before the attribute is written so that an incomplete facet fails
        // loudly instead of emitting a facet element with no value; note that startElement has
        // already been called by this point.
        if (getValue() == null) {
            throw new NullPointerException("*** Facet " + this.getName() + " has no value");
        }
        serializer.emitAttribute("value", getValue());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        if (message != null) {
            serializer.emitAttribute("message", message);
        }
        // Only pattern facets carry flags, and an empty flags string is omitted so the output
        // matches a pattern written without flags.
        if (this instanceof PatternFacet) {
            String flags = ((PatternFacet) this).getFlags();
            if (flags != null && flags.length() > 0) {
                serializer.emitAttribute("flags", flags);
            }
        }
        serializer.endElement();
    }

    /**
     * Tell whether a name is that of a known facet
     *
     * @param name      the name to be tested
     * @param xsdVersion the XSD version (11 enables the XSD 1.1 facets assertion and explicitTimezone)
     * @return true if the name is known as the name of a facet
     */

    public static boolean isFacetName(String name, int xsdVersion) {
        // assertion and explicitTimezone are recognised only when xsdVersion is exactly 11; every
        // other name in the list is accepted for any version.
        return ("assertion".equals(name) && xsdVersion==11)
                || "enumeration".equals(name)
                || "length".equals(name)
                || "pattern".equals(name)
                || "maxExclusive".equals(name)
                || "minExclusive".equals(name)
                || "maxInclusive".equals(name)
                || "minInclusive".equals(name)
                || "maxLength".equals(name)
                || "minLength".equals(name)
                || "maxScale".equals(name)
                || "minScale".equals(name)
                || "whiteSpace".equals(name)
                || "totalDigits".equals(name)
                || "fractionDigits".equals(name)
                || ("explicitTimezone".equals(name) && xsdVersion==11);
    }

    /**
     * Convert this facet to a form in which it can be made available in XPath 3.0 APIs as a function item
     * @return the function item representation of this facet
     */

    public abstract FunctionItem getFacetAsFunctionItem();

    /**
     * Factory method.
     * Construct a MinInclusiveFacet or other class depending on the name supplied.
     * If the name is unknown, a SchemaException is thrown.
     *
     * @param name    The name of the facet to be instantiated. Must be one of:
     *                length | pattern | enumeration | maxInclusive |
     *                minInclusive | maxExclusive | minExclusive | totalDigits |
     *                fractionDigits | maxLength | minLength | whiteSpace |
     *                explicitTimezone
     * @param value   The value of the facet
     * @param config  The configuration being used
     * @param resolver The namespace context of the facet
     * @param compiler The schema compiler
     * @return the newly-created Facet object
     * @throws SchemaException if the name is unknown, or the value is invalid
     *                         for the given type of facet
     */

    public static Facet makeFacet(String name, String value, EnterpriseConfiguration config, NamespaceResolver resolver, SchemaCompiler compiler)
    throws SchemaException {


        // assertion is accepted by isFacetName but has no branch here, so it falls through to the
        // unknown-facet exception; callers must construct assertion facets by another route.
        if (name.equals("pattern")) {
            PatternFacet lf = new PatternFacet(config);
            lf.setValue(value);
            return lf;

        } else if (name.equals("enumeration")) {
            EnumerationFacet ef = new EnumerationFacet();
            ef.setValue(value);
            // Enumeration values may contain prefixed names, so the namespace context is kept in
            // order to resolve them later.
            ef.setNamespaceContext(resolver);
            return ef;

        } else if (name.equals("length")) {
            LengthFacet lf = new LengthFacet();
            lf.setValue(value);
            return lf;

        } else if (name.equals("minLength")) {
            MinLengthFacet lf = new MinLengthFacet();
            lf.setValue(value);
            return lf;

        } else if (name.equals("maxLength")) {
            MaxLengthFacet lf = new MaxLengthFacet();
            lf.setValue(value);
            return lf;

        } else if (name.equals("minInclusive")) {
            ValueRangeFacet vrf = new MinInclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (name.equals("maxInclusive")) {
            ValueRangeFacet vrf = new MaxInclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (name.equals("minExclusive")) {
            ValueRangeFacet vrf = new MinExclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (name.equals("maxExclusive")) {
            ValueRangeFacet vrf = new MaxExclusiveFacet();
            vrf.setValue(value);
            return vrf;

        } else if (name.equals("totalDigits")) {
            DigitsFacet df = new TotalDigitsFacet();
            df.setValue(value);
            return df;

        } else if (name.equals("fractionDigits")) {
            DigitsFacet df = new FractionDigitsFacet();
            df.setValue(value);
            return df;

        } else if (name.equals("explicitTimezone")) {
            ExplicitTimezoneFacet tf = new ExplicitTimezoneFacet();
            tf.setValue(value);
            return tf;

        } else if (name.equals("whiteSpace")) {
            WhitespaceFacet wf = new WhitespaceFacet();
            wf.setValue(value);
            return wf;

        } else {
            // Names are matched case-sensitively, so "MaxLength" is reported as unknown.
            throw new SchemaException("Unknown facet: " + name);
        }
    }
}
