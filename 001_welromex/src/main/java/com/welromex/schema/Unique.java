package com.welromex.schema;

/**
 * An xs:unique identity constraint: within the scope of the element, the combinations of field
 * values of those selected nodes that have a value for every field must be unique.
 */

public class Unique extends IdentityConstraint {

    /**
     * Adds no state or behaviour; everything comes from IdentityConstraint.
     */
    public Unique() {
    }
}
