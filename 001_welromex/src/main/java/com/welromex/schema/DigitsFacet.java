package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.math.BigDecimal;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass for the totalDigits and fractionDigits facets, whose value is a
 * non-negative integer limiting the number of decimal digits of a decimal value
 */

public abstract class DigitsFacet extends Facet {

    /**
     * The required number of digits; always non-negative once set through setValue.
     */
    int requiredValue;

    public DigitsFacet() {
    }

    /**
     * Get the facet value as a string
     */

    public String getValue() {
        return "" + requiredValue;
    }

    /**
     * Get the facet value as a long
     */

    public long toLong() {
        return requiredValue;
    }

    /**
     * Set the value of the facet, checking that it is a non-negative integer
     * @param value the value as written in the schema
     * @throws SchemaException if the value is not a valid non-negative integer
     */

    public void setValue(String value) throws SchemaException {
        try {
            // A number outside the int range fails parsing and is reported as "not an integer".
            // Surrounding whitespace is ignored.
            requiredValue = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is accepted, and negative values are rejected after parsing. A rejected value may
        // still be left in requiredValue.
        if (requiredValue < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " must not be negative");
        }
    }

    /**
     * Test a value against the facet: the value must be numeric, and its number of digits (as
     * counted by {@link #testDigits}) must satisfy the facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Non-numeric values never satisfy the facet.
        if (!(value instanceof NumericValue)) {
            return false;
        }
        BigDecimal d;
        try {
            d = ((NumericValue) value).getDecimalValue();
        } catch (XPathException e) {
            // A value with no decimal form fails the facet rather than raising an error.
            return false;
        }
        // Trailing zeros in the fraction are insignificant; an integer such as 1E+3 is counted
        // with its zeros, since the facets are defined in terms of i x 10^-n with n >= 0.
        d = d.stripTrailingZeros();
        // For example, 12.500 becomes 12.5, giving precision 3 and scale 1. The value 1000 strips
        // to 1E+3 with scale -3, which setScale(0) restores to precision 4 and scale 0.
        if (d.scale() < 0) {
            d = d.setScale(0);
        }
        return testDigits(d.precision(), d.scale());
    }

    /**
     * Test the digits of a value against the facet
     * @param totalDigits the number of significant decimal digits of the value
     * @param fractionDigits the number of significant digits after the decimal point
     * @return true if the value satisfies the facet
     */

    protected abstract boolean testDigits(int totalDigits, int fractionDigits);

    /**
     * Check the facet against the facets of the base type: the value may not be increased in a
     * restriction, and may not be changed if the base facet is fixed.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (base instanceof UserSimpleType) {
            Facet baseFacet = ((UserSimpleType) base).getFacet(getClass());
            if (baseFacet != null) {
                // A fixed base facet allows only its exact value. This is checked before the size
                // rule, so it takes priority.
                if (baseFacet.isFixed() && baseFacet.toLong() != requiredValue) {
                    throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
                }
                // An equal value is allowed, and a larger one is rejected. For example, base 5
                // allows 3 or 5 but not 6.
                if (requiredValue > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the " + getName() +
                            " facet must not exceed the " + getName() + " of the base type");
                }
            }
        }
    }

    /**
     * Convert this facet to a form in which it can be made available in XPath 3.0 APIs as a function item
     * @return the function item representation of this facet
     */

    public FunctionItem getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only these keys have values. Any other key yields an empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(DigitsFacet.this);
                } else if (key.equals("value")) {
                    // The int value becomes an xs:nonNegativeInteger, consistent with the check in
                    // setValue.
                    return new Int64Value(requiredValue, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                } else if (key.equals("fixed")) {
                    return BooleanValue.get(isFixed());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
