package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * Implements the minInclusive facet
 */

public class MinInclusiveFacet extends ValueRangeFacet {

  public String getName() {
    return "minInclusive";
  }

  /**
   * A comparison result of zero or above means the instance value is not below the bound, which
   * is what an inclusive minimum requires.
   */
  protected boolean testComparisonOK(int comparisonResult) {
    return (comparisonResult >= 0);
  }

    /**
     * Perform schema-defined validity checks on a preloaded facet and their correct composition with
     * other facets already loaded. The comparison with the maximum facets of the same type is made
     * by those facets.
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

        // The inherited checks come first because they convert this facet's value before any
        // comparison with it.
        super.checkFacetRestriction(type, baseType, compiler);

        // can't specify minInclusive if minExclusive is also specified on the same type

        if (isNewlyIntroduced(baseType)) {
            Facet minExclusive = type.getFacet(MinExclusiveFacet.class);
            // Both facets must be new on this type to conflict; a minExclusive inherited from the
            // base passes this check.
            if (minExclusive != null && minExclusive.isNewlyIntroduced(baseType)) {
                throw new SchemaException("Cannot specify both minInclusive and minExclusive facets on the same type");
            }
        }
    }
}
