package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the maxInclusive facet
 */

public class MaxInclusiveFacet extends ValueRangeFacet {

  public String getName() {
    return "maxInclusive";
  }

  /**
   * A comparison result of zero or below means the instance value does not exceed the bound,
   * which is what an inclusive maximum requires.
   */
  protected boolean testComparisonOK(int comparisonResult) {
    return (comparisonResult <= 0);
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
     * @throws net.sf.saxon.type.ValidationException if a facet value cannot be converted to the target type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType baseType, SchemaCompiler compiler)
            throws SchemaException, ValidationException {

        // The inherited checks convert the value and test it against the facets of the base type.
        super.checkFacetRestriction(type, baseType, compiler);

        // can't specify maxInclusive if maxExclusive is also specified on the same type

        if (isNewlyIntroduced(baseType)) {
            // This is rejected only when both facets are introduced by this type. A maxExclusive
            // inherited from the base does not trigger the error here.
            Facet maxExclusive = type.getFacet(MaxExclusiveFacet.class);
            if (maxExclusive != null && maxExclusive.isNewlyIntroduced(baseType)) {
                throw new SchemaException("Cannot specify both maxInclusive and maxExclusive facets on the same type");
            }
        }

        // value must not be less than minInclusive on the same type; equality allows one value

        ValueRangeFacet minInclusive = (ValueRangeFacet) type.getFacet(MinInclusiveFacet.class);
        if (minInclusive != null) {
            // The other facet's value is converted against the same base type first, so the two
            // required values compare on the same terms.
            minInclusive.convertToTargetType(baseType, type.getConfiguration());
            if (requiredValue.getSchemaComparable().compareTo(
                    minInclusive.requiredValue.getSchemaComparable()) < 0) {
                throw new SchemaException("maxInclusive facet is less than minInclusive");
            }
        }

        // value must be greater than minExclusive on the same type

        ValueRangeFacet minExclusive = (ValueRangeFacet) type.getFacet(MinExclusiveFacet.class);
        // Unlike minInclusive, equality is an error here: minExclusive=5 with maxInclusive=5
        // leaves no value that satisfies both.
        if (minExclusive != null) {
            minExclusive.convertToTargetType(baseType, type.getConfiguration());
            if (requiredValue.getSchemaComparable().compareTo(
                    minExclusive.requiredValue.getSchemaComparable()) <= 0) {
                throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
            }
        }
    }
}
