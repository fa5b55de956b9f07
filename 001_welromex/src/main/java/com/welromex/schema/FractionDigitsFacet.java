package com.welromex.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the fractionDigits facet: the number of significant digits after the decimal point
 * must not exceed the facet value
 */

public class FractionDigitsFacet extends DigitsFacet {

    public String getName() {
        return "fractionDigits";
    }

    protected boolean testDigits(int totalDigits, int fractionDigits) {
        // Total digits are ignored. For example, 12.5 passes fractionDigits 1 but fails 0.
        return fractionDigits <= requiredValue;
    }

    /**
     * Besides the checks against the base type: a type derived from xs:integer has fractionDigits
     * fixed at zero, so no other value is allowed
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        super.checkFacetRestriction(type, base, compiler);
        // Zero is always allowed. A non-zero value is checked against the built-in base only after
        // the base-facet rules in the superclass.
        if (requiredValue != 0) {
            SchemaType builtIn = type.getBuiltInBaseType();
            // Only atomic built-in bases are tested, so list and union bases escape this rule.
            if (builtIn instanceof AtomicType && type.getConfiguration().getTypeHierarchy().isSubType(
                    (AtomicType) builtIn, BuiltInAtomicType.INTEGER)) {
                throw new SchemaException("The fractionDigits facet of a type derived from xs:integer must be zero");
            }
        }
    }
}
