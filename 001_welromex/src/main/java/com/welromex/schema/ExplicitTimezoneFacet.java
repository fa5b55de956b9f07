/*
 * Represents the explicitTimezone facet as one of three integer codes, which setValue and getValue
 * map to and from the strings required, optional and prohibited. checkFacetRestriction makes sure
 * a derived type only narrows its base: a fixed base facet cannot change, and a required or
 * prohibited base cannot be relaxed. xs:dateTimeStamp as a base counts as requiring a timezone.
 * testAtomicValue applies the facet to calendar values, and getFacetAsFunctionItem exposes its
 * name, value and fixed flag through a one-argument lookup function.
 */
package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class defines the explicitTimezone facet for a user-defined simple type.
 */

public class ExplicitTimezoneFacet extends Facet {

    public static final int OPTIONAL = 0;
    public static final int REQUIRED = 1;
    public static final int PROHIBITED = 2;
    /**
     * Holds one of the three codes above. It starts at 0, so a facet whose value is never set
     * behaves as optional.
     */
    int facetValue;

    public ExplicitTimezoneFacet() {
    }

    public String getName() {
        return "explicitTimezone";
    }

    /**
     * Any code other than OPTIONAL or REQUIRED is reported as "prohibited".
     */
    public String getValue() {
        switch (facetValue) {
            case OPTIONAL:
                return "optional";
            case REQUIRED:
                return "required";
            default:
                return "prohibited";
        }
    }

    /**
     * Matching is exact and case-sensitive. Any other string, such as "Required" or one with
     * surrounding spaces, is rejected with a SchemaException and the stored code is left
     * unchanged.
     */
    public void setValue(String value) throws SchemaException {
        if (value.equals("required")) {
            facetValue = REQUIRED;
        } else if (value.equals("optional")) {
            facetValue = OPTIONAL;
        } else if (value.equals("prohibited")) {
            facetValue = PROHIBITED;
        } else {
            throw new SchemaException("Value of explicitTimezone facet must be required, optional, or prohibited");
        }
    }

     /**
     * Check that the facet is properly defined
     */

    public void checkFacetRestriction(UserSimpleType type,
                                      SimpleType base,
                                      SchemaCompiler compiler) throws SchemaException {
        // Only a user-defined atomic base can carry its own explicitTimezone facet to compare
        // against. For other bases, the only rule checked is the xs:dateTimeStamp one in the else
        // branch.
        if (base instanceof UserAtomicType) {
            UserAtomicType baseAT = (UserAtomicType)base;
            ExplicitTimezoneFacet baseFacet = (ExplicitTimezoneFacet)baseAT.getFacet(ExplicitTimezoneFacet.class);
            if (baseFacet != null) {
                // For example, a fixed base value of optional rejects a derived value of required,
                // whereas an unfixed optional base would allow it.
                if (baseFacet.isFixed() && facetValue != baseFacet.facetValue) {
                    throw new SchemaException("The explicitTimezone facet is fixed in the base type and cannot be varied");
                }
                // These two checks stop a base of prohibited or required from being relaxed. An
                // unfixed optional base leaves the derived type free to choose any of the three
                // values.
                if (baseFacet.facetValue==PROHIBITED && !(facetValue==PROHIBITED)) {
                    throw new SchemaException("The explicitTimezone is prohibited in the base type so it must be prohibited in the derived type");
                }
                if (baseFacet.facetValue==REQUIRED && !(facetValue==REQUIRED)) {
                    throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
                }
            }
        } else if (base.getFingerprint() == StandardNames.XS_DATE_TIME_STAMP && !(facetValue==REQUIRED)) {
            // a built-in base type that requires a timezone
            throw new SchemaException("The explicitTimezone is required in the base type so it must be required in the derived type");
        }
    }

    public boolean testAtomicValue(AtomicValue value) {
        // Optional accepts every value, including non-calendar ones. For required or prohibited, a
        // value that is not a CalendarValue fails. Otherwise required passes only when hasTimezone
        // is true and prohibited only when it is false, so a value ending in Z passes required and
        // fails prohibited.
        if (facetValue==OPTIONAL) {
            return true;
        } else if (value instanceof CalendarValue) {
            boolean hasTimezone = ((CalendarValue)value).hasTimezone();
            return (facetValue==REQUIRED) ? hasTimezone : !hasTimezone;
        } else {
            return false;
        }
    }

    public FunctionItem getFacetAsFunctionItem() {
        // The lookup keys are "class" for the facet name, "implementation" for this object,
        // "value" for the string from getValue and "fixed" for the fixed flag. Any other key gives
        // an empty sequence.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ExplicitTimezoneFacet.this);
                } else if (key.equals("value")) {
                    return new StringValue(getValue());
                } else if (key.equals("fixed")) {
                    return BooleanValue.get(isFixed());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // The arity of 1 matches the single key argument read by the callable above.
        return new CallableFunctionItem(
                null,
                1,
                callable,
                UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
