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
 * Implements the minExclusive facet
 */

public class MinExclusiveFacet extends ValueRangeFacet {

  public String getName() {
    return "minExclusive";
  }

  /**
   * A positive comparison result means the instance value is above the bound, which is what an
   * exclusive minimum requires.
   */
  protected boolean testComparisonOK(int comparisonResult) {
    return (comparisonResult > 0);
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
     * @throws net.sf.saxon.type.ValidationException if the inherited checks report a validation failure
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

    super.checkFacetRestriction(type, baseType, compiler);

    // can't specify minExclusive if minInclusive is also specified on the same type

    if (isNewlyIntroduced(baseType)) {
    Facet minInclusive = type.getFacet(MinInclusiveFacet.class);
    if (minInclusive != null && minInclusive.isNewlyIntroduced(baseType)) {
        throw new SchemaException( "Cannot specify both minExclusive and minInclusive facets on the same type");
    }
    }

    if (baseType instanceof UserSimpleType) {
        ValueRangeFacet maxInclusive = (ValueRangeFacet)((UserSimpleType)baseType).getFacet(MaxInclusiveFacet.class);
  if (maxInclusive != null) {
          // Equality is rejected: no value can be above an exclusive minimum equal to the base
          // type's inclusive maximum.
          if (requiredValue.getSchemaComparable().compareTo(
                  maxInclusive.requiredValue.getSchemaComparable()) >= 0) {
              throw new SchemaException( "The value of the minExclusive facet is greater than or equal to the maxInclusive facet of the base type");
          }
  }
    } else {
        BuiltInAtomicType bbase = (BuiltInAtomicType)baseType;
        // Non-integer values skip the range test, leaving ok true.
        boolean ok = true;
            if (requiredValue instanceof Int64Value) {
                // Adding one gives the smallest value the facet admits; for minExclusive=5 that is
                // 6, which must still lie in the built-in type's range.
                long v = ((Int64Value) requiredValue).longValue() + 1;
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                // BigInteger arithmetic keeps this check free of overflow for bounds beyond the
                // long range.
                BigInteger v = ((BigIntegerValue) requiredValue).asBigInteger().add(BigInteger.ONE);
                ok = IntegerValue.checkBigRange(v, bbase);
            }
      if (!ok) {
          throw new SchemaException( "The value of the minExclusive facet is greater than or equal to the maxInclusive of the built-in base type");
      }
    }
    }


}
