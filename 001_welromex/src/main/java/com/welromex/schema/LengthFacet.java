/*
 * Implements the length facet, which accepts a value only when its measured length equals one
 * number held in the inherited requiredLength. During schema compilation, checkFacetRestriction
 * compares that number with the length, minLength and maxLength facets of a user-defined base
 * type. It then checks any minLength or maxLength declared alongside it on the same type. At
 * validation time, the inherited testAtomicValue measures a string or binary value and passes the
 * count to testLength. getFacetAsFunctionItem exposes the facet's properties to XPath as a
 * one-argument function keyed by property name.
 */
package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Class corresponding to length facet of a simple type
 */

public class LengthFacet extends LengthRangeFacet {

    /**
     * Constructor
     */

    public LengthFacet() {
        // no-op
    }

    /**
     * Method to get facet name
     */

    public String getName() {
        return "length";
    }

    /**
     * Method to check consistency when base type is a user-defined type
     *
     * @param type the type being defined
     * @param base     the base type
     * @param compiler the schema compiler
     * @throws SchemaException if there is an error
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {
        // Only a UserSimpleType base is searched for facets; any other base skips straight to the
        // checks on this type's own minLength and maxLength.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet = ubase.getFacet(LengthFacet.class);
            // A restriction may not change an inherited length: a base length of 4 with this
            // length of 5 throws, while 4 and 4 passes.
            if (baseFacet != null && requiredLength != ((LengthFacet)baseFacet).requiredLength) {
                throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
            }
            baseFacet = ubase.getFacet(MinLengthFacet.class);
            if (baseFacet != null) {
                // The new length must lie inside the base's range; with a base minLength of 2 and
                // maxLength of 10, a length of 5 passes and 1 throws here.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, " +
                            "the length facet is shorter than the minLength of the base type");
                }
                // A fixed base minLength pins the length to exactly that value, so a fixed
                // minLength of 2 rejects a length of 5 even though 5 is in range.
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                }
            }
            baseFacet = ubase.getFacet(MaxLengthFacet.class);
            if (baseFacet != null) {
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, " +
                            "the length facet is longer than the maxLength of the base type");
                }
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }

        // When this type declares minLength next to length, the minimum may not exceed the length,
        // and the pair is allowed only if an ancestor already declared the same minLength without
        // a length facet.
        Facet minLength = type.getFacet(MinLengthFacet.class);
        if (minLength != null) {
            if (minLength.toLong() > requiredLength) {
                throw new SchemaException("The minLength facet is longer than the length facet");
            }
            long thisMin = minLength.toLong();
            SchemaType parent = base;
            boolean ok = false;
            // Walks up the user-defined ancestors, starting at the base; an ancestor with the
            // matching minLength that also has a length facet does not end the walk, so a higher
            // ancestor can still qualify.
            while (parent instanceof UserSimpleType) {
                Facet parentMinLength = ((UserSimpleType)parent).getFacet(MinLengthFacet.class);
                if (parentMinLength != null &&
                        parentMinLength.toLong() == thisMin) {
                    if (((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok = true;
                        break;
                    }
                }
                parent = parent.getBaseType();
            }
            // When the walk ends at a built-in list type, a minLength of 1 is accepted without a
            // matching ancestor.
            if (thisMin == 1 && (parent instanceof BuiltInListType)) {
                ok = true;
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a minLength facet unless " +
                        "it is derived from a type having the same minLength and no length facet");
            }
        }

        Facet maxLength = type.getFacet(MaxLengthFacet.class);
        if (maxLength != null) {
            // The same rules apply to maxLength, except that there is no list-type exemption, so
            // the match must be found among user-defined ancestors.
            if (maxLength.toLong() < requiredLength) {
                throw new SchemaException("The maxLength facet is shorter than the length facet");
            }
            long thisMax = maxLength.toLong();
            SchemaType parent = base;
            boolean ok = false;
            while (parent instanceof UserSimpleType) {
                Facet parentMaxLength = ((UserSimpleType)parent).getFacet(MaxLengthFacet.class);
                if (parentMaxLength != null &&
                        parentMaxLength.toLong() == thisMax) {
                    if (((UserSimpleType)parent).getFacet(LengthFacet.class) == null) {
                        ok = true;
                        break;
                    }
                }
                parent = parent.getBaseType();
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a maxLength facet unless " +
                        "it is derived from a type having the same maxLength and no length facet");
            }
        }
    }

    /**
     * Method to test a supplied length against the length facet
     *
     * @param length the length of the supplied value
     * @return true if the supplied length passes the test
     */

    public boolean testLength(int length) {
        // Exact match only: for a length of 3, a 3-character string passes and one of 2 or 4
        // characters fails; binary values are counted in octets.
        return length == requiredLength;
    }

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
                    return new ObjectValue(LengthFacet.this);
                } else if (key.equals("value")) {
                    // Reported as a nonNegativeInteger; the inherited setters reject negative
                    // lengths by throwing.
                    return new Int64Value(requiredLength, BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                } else if (key.equals("fixed")) {
                    return BooleanValue.get(isFixed());
                } else {
                    // Any other property name yields an empty sequence rather than an error.
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
