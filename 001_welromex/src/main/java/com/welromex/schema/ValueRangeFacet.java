package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Base for the min/max inclusive/exclusive facets. The facet value starts as an untyped string and
 * must be converted to the base type before testAtomicValue may be called; subclasses only decide
 * which comparison results are acceptable.
 */
public abstract class ValueRangeFacet extends Facet {

    // boolean value indicates whether the supplied value has been converted
    // to the correct type for the base type

    boolean isConverted = false;

    /**
     * Holds a StringValue until convertToTargetType or setRequiredValue runs, after which it holds
     * a value of the base type.
     */
    AtomicValue requiredValue;  // typed value of the facet

    public ValueRangeFacet() {}

    @Override
    public String getValue() {
        return requiredValue.getStringValue();
    }

    public void setValue(String value) throws SchemaException {
        // Kept as a plain string because the base type may not be known yet; isConverted stays
        // false so a later conversion will take place.
        requiredValue = StringValue.makeStringValue(value);
    }

    public void setRequiredValue(AtomicValue value) {
        requiredValue = value;
        // The caller supplies an already typed value, so no string conversion will be attempted
        // later.
        isConverted = true;
    }

    /**
     * Check that a derived simple type is a restriction of a base type
     * @throws net.sf.saxon.type.SchemaException
     *    if this component is inconsistent with its origin
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {
        // validate that baseType is an ordered atomic type
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() +
                    " facet is not available on the non-atomic type " + base.getDescription());
        }
        // Only atomic bases reach here; a definition still in progress (status 4) is skipped
        // rather than checked, and any other representation is treated as an internal error.
        int primitive;
        if (base instanceof UserAtomicType) {
            primitive = ((UserAtomicType) base).getPrimitiveType();
        } else if (base instanceof BuiltInAtomicType) {
            primitive = ((BuiltInAtomicType) base).getPrimitiveType();
        } else {
            // a type definition not yet turned into a type: nothing is checked here
            if (base instanceof SimpleTypeDefinition) {
                if (base.getValidationStatus() == SchemaComponent.INVALID) {
                    // do nothing
                    return;
                } else if (((SimpleTypeDefinition)base).getFixupStatus() == 4) {
                    // do nothing
                    return;
                } else {
                    throw new IllegalStateException();
                }
            } else {
                throw new IllegalStateException("Unknown atomic type representation: " + base.getClass());
            }
          }

        // primitive type fingerprints of the ordered types
        boolean OK = primitive == StandardNames.XS_INTEGER ||
                primitive == StandardNames.XS_DOUBLE ||
                primitive == StandardNames.XS_FLOAT ||
                primitive == StandardNames.XS_DECIMAL ||
                primitive == StandardNames.XS_DURATION ||
                primitive == StandardNames.XS_DATE ||
                primitive == StandardNames.XS_DATE_TIME ||
                primitive == StandardNames.XS_TIME ||
                primitive == StandardNames.XS_G_YEAR ||
                primitive == StandardNames.XS_G_YEAR_MONTH ||
                primitive == StandardNames.XS_G_MONTH ||
                primitive == StandardNames.XS_G_MONTH_DAY ||
                primitive == StandardNames.XS_G_DAY ||
                primitive == StandardNames.XS_DAY_TIME_DURATION ||
                primitive == StandardNames.XS_YEAR_MONTH_DURATION;
        // Value range facets are only meaningful on ordered primitive types; the listed
        // fingerprints are the only ones accepted.
        if (!OK) {
            throw new SchemaException("The " + getName() +
                                " facet is not allowed on the unordered type " + base.getDescription());
        }

        // check the value belongs to the value space of the base type

        EnterpriseConfiguration config = type.getConfiguration();
        // Conversion is tried against the immediate base first, then the built-in base; if both
        // fail the first error is reported because it names the more specific type.
        try {
            convertToTargetType((AtomicType)type.getBaseType(), config);
        } catch (SchemaException e1) {
            try {
                convertToTargetType((AtomicType)type.getBuiltInBaseType(), config);
            } catch (SchemaException e2) {
                throw e1; // probably better to report the problem with respect to the most specific base type
            }
        }

        if (base instanceof UserSimpleType) {
            // check values are consistent with those of base type
            UserSimpleType ubase = (UserSimpleType) base;

            // check the base does not declare the value as fixed
            Facet baseFacet = ubase.getFacet(getClass());
            if (baseFacet != null && baseFacet.isFixed()) {
                // A fixed facet in the base may be restated only with an equal value, judged by
                // schema comparison rather than string equality.
                int relation = requiredValue.getSchemaComparable().compareTo(((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                if (relation != 0) {
                    throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
                }
            }

            // check the value against the facets of the base type; an exclusive facet
            // may equal the corresponding facet of the base type

            ValidationFailure err = ubase.checkAgainstFacets(requiredValue, null, ubase.getExtendedFacetList(), null);
            if (err != null) {
                // An exclusive bound equal to the base's exclusive bound lies outside the base's
                // range and so fails the facet check, yet is a legal restriction; the base facet
                // is converted first so both sides compare as typed values.
                if (getName().endsWith("Exclusive") && baseFacet != null) {
                    ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                    int relation = requiredValue.getSchemaComparable().compareTo(((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                    if (relation == 0) {
                        err = null;
                    }
                }
                if (err != null) {
                    throw new SchemaException("In a type derived by restriction, the " +
                            getName() + " facet is not a valid value of the base type");
                }
            }

        } else {
            // the base is a built-in atomic type
            BuiltInAtomicType bbase = (BuiltInAtomicType) base;
            boolean ok = true;
            // Built-in integer subtypes carry implicit bounds not expressed as facets, so the
            // value is range-checked directly; other value kinds pass here.
            if (requiredValue instanceof Int64Value) {
                long v = ((Int64Value)requiredValue).longValue();
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger v = ((BigIntegerValue)requiredValue).asBigInteger();
                ok = IntegerValue.checkBigRange(v, bbase);
            }
            if (!ok) {
                throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
            }
        }
    }


    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        // Conversion runs once; later calls keep the first typed value even if a different target
        // type is passed.
        if (!isConverted) {
                StringConverter converter = config.getConversionRules().getStringConverter((AtomicType)base);
                ConversionResult v = converter.convertString(requiredValue.getStringValueCS());
                if (v instanceof ValidationFailure) {
                     String s = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                     throw new SchemaException("The value " + s + " of the " +
                            getName() + " facet is not valid for the type " +
                            base.getDescription() + ". " + ((ValidationFailure)v).getMessage());
                }

                // The facet value is replaced by its typed form, so getValue afterwards returns
                // the canonical form from the conversion result, not necessarily the text as
                // written.
                requiredValue = (AtomicValue)v;
                isConverted = true;
        }
    }

    /**
     * Test if an atomic value matches this facet
     * @param value the value to be tested
     * @return true if the value matches the facet
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        // Values with no schema-comparable form, or comparisons returning Integer.MIN_VALUE
        // (treated as incomparable, such as NaN or indeterminate date/time orderings), never
        // satisfy the facet.
        Comparable supplied = value.getSchemaComparable();
        Comparable req = requiredValue.getSchemaComparable();
        if (supplied == null || req == null) {
            return false;
        }
        int c = supplied.compareTo(req);
        return c != Integer.MIN_VALUE && testComparisonOK(c);
    }

    /**
     * Test the result of comparing the supplied value to the required value
     * @param c the result of calling the compareTo() method on these values
     * @return true if the supplied value is OK against this particular facet
     */

    protected abstract boolean testComparisonOK(int c);

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        // The function item answers a single string key; unknown keys give an empty sequence
        // rather than an error.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ValueRangeFacet.this);
                } else if (key.equals("value")) {
                    return requiredValue;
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
