package com.welromex.schema;

/**
 * An xs:key identity constraint: within the scope of the element, the selected nodes must each
 * have a value for every field, and the combinations of field values must be unique.
 */

public class Key extends IdentityConstraint {

    /**
     * The name, selector and fields are all set after construction, as the loader does.
     */
    public Key() {
    }
}
