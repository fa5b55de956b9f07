package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Exception thrown when an attempt is made to follow a reference to a schema component that has
 * not been resolved.
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    /**
     * Create the exception
     * @param ref the reference that could not be followed
     */

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        // describe is static because no instance method can be called before super() completes.
        super(describe(ref));
    }

    private static String describe(ComponentReference ref) {
        int space = ref.getSymbolSpace();
        // Symbol spaces outside ELEMENT..IDENTITY_CONSTRAINT are reported as "component" and never
        // passed to getSymbolSpaceName.
        String kind = (space >= SymbolSpace.ELEMENT && space <= SymbolSpace.IDENTITY_CONSTRAINT ?
                SymbolSpace.getSymbolSpaceName(space) : "component");
        // Without a configuration there is no name pool, so the raw fingerprint is shown, for
        // example "#1024".
        String name = "#" + ref.getFingerprint();
        if (ref instanceof SchemaStructure && ((SchemaStructure) ref).getConfiguration() != null) {
            name = ((SchemaStructure) ref).getConfiguration().getNamePool().getClarkName(ref.getFingerprint());
        }
        return "Unresolved reference to " + kind + " " + name;
    }
}
