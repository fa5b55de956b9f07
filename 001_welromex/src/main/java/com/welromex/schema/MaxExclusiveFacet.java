package com.welromex.schema;

import java.math.BigInteger;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

/**
 * Implements the maxExclusive facet
 */

public class MaxExclusiveFacet extends ValueRangeFacet {

  public String getName() {
    return "maxExclusive";
  }

  /**
   * A negative comparison result means the instance value is below the bound, which is what an
   * exclusive maximum requires.
   */
  protected boolean testComparisonOK(int comparisonResult) {
    return (comparisonResult < 0);
  }


    /**
     * Perform schema-defined validity checks on a preloaded facet and their correct composition with
     * other facets already loaded.
     *
     *
     * @param type the type on which the facet is defined
     * @param baseType the base type; used for those facets (for example pattern and enumeration)
     * where the rules are defined in terms of a restriction of the base type, rather than of values already present
     *     @param compiler the Schema Compiler object, for use in diagnostics
     *
     * @throws net.sf.saxon.type.SchemaException if the facet is invalid
     * @throws net.sf.saxon.type.ValidationException if a facet value cannot be converted to the target type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler) throws SchemaException, ValidationException {

        // Inherited checks run first, so requiredValue is already set up for the comparisons
        // below.
        super.checkFacetRestriction(type, baseType, compiler);

    // can't specify maxExclusive if maxInclusive is also specified on the same type

    if (isNewlyIntroduced(baseType)) {
        Facet maxInclusive = type.getFacet(MaxInclusiveFacet.class);
        if (maxInclusive != null && maxInclusive.isNewlyIntroduced(baseType)) {
            throw new SchemaException( "Cannot specify both maxExclusive and maxInclusive facets on the same type");
        }
    }

    // value must be greater than minExclusive on the same type

    ValueRangeFacet minExclusive = (ValueRangeFacet)type.getFacet(MinExclusiveFacet.class);
      if (minExclusive != null) {
          minExclusive.convertToTargetType(baseType, type.getConfiguration());
          // The minExclusive facet is converted first so both values are compared as the same
          // target type; equality is rejected because no value can be both above and below the
          // same exclusive bound.
          if (requiredValue.getSchemaComparable().compareTo(
                  minExclusive.requiredValue.getSchemaComparable()) <= 0) {
              throw new SchemaException( "maxExclusive facet is less than or equal to minExclusive");
          }
      }

    // value must be greater than minInclusive on the same type
      ValueRangeFacet minInclusive = (ValueRangeFacet)type.getFacet(MinInclusiveFacet.class);
      if (minInclusive!=null) {
          minInclusive.convertToTargetType(baseType, type.getConfiguration());
          // Equality is also rejected here: with maxExclusive equal to minInclusive, no value x
          // can satisfy min <= x < max.
          if (requiredValue.getSchemaComparable().compareTo(
                  minInclusive.requiredValue.getSchemaComparable()) <= 0) {
              throw new SchemaException( "maxExclusive facet is less than or equal to minInclusive");
          }
      }

    if (baseType instanceof UserSimpleType) {
        minInclusive = (ValueRangeFacet)((UserSimpleType)baseType).getFacet(MinInclusiveFacet.class);
        if (minInclusive != null) {
            if (requiredValue.getSchemaComparable().compareTo(
                    minInclusive.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException( "The value of the maxExclusive facet is less than or equal to the minInclusive facet of the base type");
                          }
        }
    } else {
        BuiltInAtomicType bbase = (BuiltInAtomicType)baseType;
        // Non-integer values are not checked here, so for them ok stays true.
        boolean ok = true;
            if (requiredValue instanceof Int64Value) {
                // Subtracting one gives the largest value the facet admits; for maxExclusive=5
                // that is 4, which must still lie in the built-in type's range, or the type would
                // have no valid values.
                long v = ((Int64Value) requiredValue).longValue() - 1;
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                // Same check for values too large for a long; BigInteger arithmetic avoids
                // overflow when the bound is at the edge of the long range.
                BigInteger v = ((BigIntegerValue) requiredValue).asBigInteger().subtract(BigInteger.ONE);
                ok = IntegerValue.checkBigRange(v, bbase);
            }
      if (!ok) {
          throw new SchemaException( "The value of the maxExclusive facet is less than or equal to the minInclusive of the built-in base type");
      }
    }
  }
}
