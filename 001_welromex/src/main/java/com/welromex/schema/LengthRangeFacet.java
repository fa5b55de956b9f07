package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass for the length, minLength and maxLength facets,
 * whose value is an integer
 */

public abstract class LengthRangeFacet extends Facet {

    /**
     * Always non-negative once set through setValue or setNumericValue; the default of 0 applies
     * until then.
     */
    int requiredLength;

    /**
     * Constructor
     */

    public LengthRangeFacet() {
        // no-op
    }

    /**
     * Method to get the facet value as a string
     */

    public String getValue() {
        // Because the value is regenerated from the int, "05" is reported as "5".
        return "" + requiredLength;
    }

    /**
     * Method to get the facet value as a long
     */

    public long toLong() {
        return (long) requiredLength;
    }

    /**
     * Public setter for the length property
     *
     * @param value the length value
     * @throws IllegalArgumentException if value is less than zero
     */

    public void setNumericValue(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }

    /**
     * Set value of the facet, checking the value.
     *
     * @param value   the value of the facet
     * @throws SchemaException if the value is invalid
     */

    public void setValue(String value) throws SchemaException {
        try {
            // Values beyond the int range, such as 3000000000, fail here and are reported as not
            // an integer, not as too large.
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, 4) + " is not an integer");
        }
        // Zero is accepted even though the message speaks of a positive integer.
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, 4) + " must be a positive integer");
        }
    }

    /**
     * Method to test whether an atomic value satisfies the facet invariant
     *
     * @param value the value to be tested
     * @return true if the item is accepted, false if it is rejected
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The length is measured according to the Java class of the value;
        // QName values are always accepted.
        if (value instanceof StringValue) {
            // String length is measured as StringValue.getStringLength, not as Java's UTF-16 char
            // count.
            return testLength(((StringValue) value).getStringLength());
        } else if (value instanceof HexBinaryValue) {
            // Binary values are measured in octets, not in characters of their lexical form.
            return testLength(((HexBinaryValue) value).getLengthInOctets());
        } else if (value instanceof Base64BinaryValue) {
            return testLength(((Base64BinaryValue) value).getLengthInOctets());
        } else if (value instanceof QualifiedNameValue) {
            // QName values always pass, whatever the length value.
            return true;
        } else {
            // Any other value type raises an AssertionError, so the facet must be applied only to
            // string, binary or QName types.
            throw new AssertionError("Length facet found on unexpected type");
        }
    }

    /**
     * Method to test a supplied length against the length facet
     *
     * @param length the length of the supplied value
     * @return true if the supplied length passes the test
     */

    public abstract boolean testLength(int length);

    /**
     * Convert this facet to a form in which it can be made available in XPath 3.0 APIs as a function item
     * @return the function item representation of this facet
     */

    public FunctionItem getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(LengthRangeFacet.this);
                } else if (key.equals("value")) {
                    // The value is reported as xs:nonNegativeInteger, which holds because setValue
                    // rejects negatives.
                    return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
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
