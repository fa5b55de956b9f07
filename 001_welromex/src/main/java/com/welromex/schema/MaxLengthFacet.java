package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the maxLength facet for XSD schema validation
 */

public class MaxLengthFacet extends LengthRangeFacet {

  public String getName() {
    return "maxLength";
  }

    /**
     * Perform schema-defined validity checks on a preloaded facet and their correct composition with
     * other facets already loaded.
     *
     * @param type the type on which the facet is defined
     * @param baseType the base type
     * @param compiler the schema compiler, for diagnostics
     *
     * @throws net.sf.saxon.type.SchemaException if the facet is invalid
     * @throws net.sf.saxon.type.ValidationException never - this can't happen for this class
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

        // The minLength facet on this type is looked up; maxLength=minLength is accepted.
        Facet minLength = type.getFacet(MinLengthFacet.class);
        // The check runs whatever the base type is, built-in or user-defined.
        if (minLength != null && minLength.toLong() > requiredLength) {
            throw new SchemaException("The maxLength facet is less than the minLength");
        }

        // There are different rules if the base type is built-in or user-defined

        if (baseType instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) baseType;
            Facet ubaseLength = ubase.getFacet(LengthFacet.class);

            if (ubaseLength != null) {
                // With a length facet on the base type, maxLength may not be less than that length.
                if (requiredLength < ubaseLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
                boolean ok = false;
                // The walk starts at the base type itself and stops at the first type that is not
                // user-defined; if no ancestor qualifies, ok stays false.
                SchemaType bb = baseType;
                // Walks up the user-defined ancestors until one declares the same maxLength without
                // a length facet.
                while (bb instanceof UserSimpleType) {
                    Facet bbMaxLength = ((UserSimpleType) bb).getFacet(MaxLengthFacet.class);
                    if (bbMaxLength != null && (bbMaxLength.toLong() == requiredLength) &&
                            ((UserSimpleType) bb).getFacet(LengthFacet.class) == null) {
                        ok = true;
                        break;
                    }
                    bb = bb.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a maxLength facet unless it is derived from a type having the same maxLength and no length facet");
                }
            }

            // A restriction may only lower maxLength; a fixed maxLength may not change at all.
            ubaseLength = ubase.getFacet(MaxLengthFacet.class);
            if (ubaseLength != null) {
                if (requiredLength > ubaseLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than the maxLength of the base type");
                }
                // A fixed maxLength rejects any change, even a lower one: with base fixed at 10, a
                // maxLength of 8 fails here.
                if (ubaseLength.isFixed() && requiredLength != ubaseLength.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }

            ubaseLength = ubase.getFacet(MinLengthFacet.class);
            // A restriction cannot drop below the inherited minimum: a base minLength of 5 with
            // maxLength 3 here leaves no valid length.
            if (ubaseLength != null && requiredLength < ubaseLength.toLong()) {
                throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter than the minLength of the base type");
            }
        }
    }

  /**
   * Test the length of a value.
   * @param actualLength the supplied length
   * @return true if the length is valid against this facet
   */

  public boolean testLength(int actualLength) {
    // The bound is inclusive: for maxLength=2, lengths 0 to 2 pass.
    return actualLength <= requiredLength;
  }

}
