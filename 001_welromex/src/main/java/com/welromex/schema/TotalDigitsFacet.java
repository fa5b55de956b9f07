package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the totalDigits facet: the number of significant decimal digits of the value must
 * not exceed the facet value
 */

public class TotalDigitsFacet extends DigitsFacet {

    public String getName() {
        return "totalDigits";
    }

    /**
     * The value of totalDigits must be a positive integer
     */

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        // The superclass sets requiredValue first; only zero is rejected here.
        if (requiredValue == 0) {
            throw new SchemaException("Value of totalDigits facet must be a positive integer");
        }
    }

    protected boolean testDigits(int totalDigits, int fractionDigits) {
        // The fraction digit count plays no part here. For example, 123.45 has 5 total digits, so
        // it passes totalDigits 5 and fails totalDigits 4.
        return totalDigits <= requiredValue;
    }

    /**
     * Besides the checks against the base type, the fractionDigits facet of the same type must
     * not exceed totalDigits
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        Facet fractionDigits = type.getFacet(FractionDigitsFacet.class);
        // Equal values are allowed. totalDigits 5 with fractionDigits 6 is rejected, but 5 with 5
        // is accepted.
        if (fractionDigits != null && fractionDigits.toLong() > requiredValue) {
            throw new SchemaException("The fractionDigits facet must not exceed the totalDigits facet");
        }
    }
}
