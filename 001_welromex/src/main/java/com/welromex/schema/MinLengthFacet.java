package com.welromex.schema;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the minLength facet for XSD schema validation
 */

public class MinLengthFacet extends LengthRangeFacet {

  public String getName() {
    return "minLength";
  }

    /**
     * Perform schema-defined validity checks on a preloaded facet and their correct composition with
     * other facets already loaded.
     *
     *
     * @param type the type on which the facet is defined
     * @param baseType the base type; used for those facets (for example pattern and enumeration)
     * where the rules are defined in terms of a restriction of the base type, rather than of values already present
     *     @param compiler the schema compiler, for diagnostics
     *
     * @throws net.sf.saxon.type.SchemaException if the facet is invalid
     * @throws net.sf.saxon.type.ValidationException never - this can't happen for this class
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

    // The maxLength facet is looked up on this type itself; only equal or larger maxLength is
    // allowed, so minLength=maxLength is accepted.
    Facet maxLength = type.getFacet(MaxLengthFacet.class);
    if (maxLength != null && maxLength.toLong() < requiredLength) {
        throw new SchemaException( "The minLength facet exceeds the maxLength");
      }

    // There are different rules if the base type is built-in or user-defined

    if (baseType instanceof UserSimpleType) {
    UserSimpleType ubase = (UserSimpleType)baseType;
    Facet ubaseLength = ubase.getFacet(LengthFacet.class);

    if (ubaseLength != null) {
        // With a length facet on the base type, minLength may not be greater than that length.
        if (requiredLength > ubaseLength.toLong()) {
            throw new SchemaException( "In a type derived by restriction, the minLength facet conflicts with the length of the base type");
        }
        boolean ok = false;
        SchemaType bb = baseType;
        // Walks up the user-defined ancestors until one declares the same minLength without a
        // length facet; the loop stops at the first built-in type.
        while (bb instanceof UserSimpleType) {
            Facet bbMinLength = ((UserSimpleType)bb).getFacet(MinLengthFacet.class);
            if (bbMinLength != null && (bbMinLength.toLong() == requiredLength) &&
                    ((UserSimpleType)bb).getFacet(LengthFacet.class) == null) {
                ok = true;
                break;
            }
            bb = bb.getBaseType();
        }
        if (!ok) {
            throw new SchemaException( "A type cannot have both a length and a minLength facet unless it is derived from a type having the same minLength and no length facet");
        }
    }

    ubaseLength = ubase.getFacet(MinLengthFacet.class);
    // A restriction may only raise minLength; for a base minLength of 3, a value of 2 is rejected
    // and 3 or more is accepted.
    if (ubaseLength != null && requiredLength < ubaseLength.toLong()) {
        throw new SchemaException( "In a type derived by restriction, the minLength facet is shorter than the minLength of the base type");
    }

    ubaseLength = ubase.getFacet(MaxLengthFacet.class);
    if (ubaseLength != null && requiredLength > ubaseLength.toLong()) {
        throw new SchemaException( "In a type derived by restriction, the minLength facet is longer than the maxLength of the base type");
    }
    } else if (baseType instanceof BuiltInListType && requiredLength == 0) {
          throw new SchemaException(
                  "In a type derived by restriction from a built-in list type, the minLength facet "
                  + "cannot be zero because the base type has minLength=1");

      }
  }

  /**
   * Test the length of a string.
   * @param actualLength the supplied length
   * @return true if the length is valid against this facet
   */

  public boolean testLength(int actualLength) {
    // The bound is inclusive: for minLength=2, lengths 2 and above pass.
    return actualLength >= requiredLength;
  }

}
