package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference from an element declaration to an identity constraint (xs:key, xs:keyref or
 * xs:unique). The constraint is either defined within the element declaration, in which case the
 * reference is resolved when it is created, or referred to by name using the XSD 1.1 ref attribute.
 */

public class IdentityConstraintReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private int expectedKind;
    private IdentityConstraint target;

    /**
     * Create a reference to an identity constraint
     * @param fingerprint the fingerprint of the name of the identity constraint
     * @param expectedKind the fingerprint of the XSD element that defines or refers to the constraint
     * (xs:key, xs:keyref or xs:unique), which determines the kind of constraint that the target must be
     * @param config the configuration
     * @param locator the location of the reference in the schema document
     */

    public IdentityConstraintReference(int fingerprint, int expectedKind,
                                       EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        this.expectedKind = expectedKind;
        setConfiguration(config);
        setLocator(locator);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the kind of constraint that the target must be
     * @return the fingerprint of xs:key (599), xs:keyref (600) or xs:unique (625)
     */

    public int getExpectedKindOfConstraint() {
        return expectedKind;
    }

    public int getSymbolSpace() {
        return SymbolSpace.IDENTITY_CONSTRAINT;
    }

    public boolean isResolved() {
        // A reference counts as resolved as soon as a target is set, whether at creation or by
        // lookup.
        return target != null;
    }

    /**
     * Set the identity constraint that this reference refers to
     * @param target the identity constraint
     */

    public void setTarget(IdentityConstraint target) {
        this.target = target;
    }

    public IdentityConstraint getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            // Callers that may run before resolution should check isResolved first.
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // With no compiler or no prepared schema, only the configuration's schemas are searched.
        // An existing target is never replaced.
        if (target == null && compiler != null && compiler.getPreparedSchema() != null) {
            target = compiler.getPreparedSchema().getIdentityConstraint(fingerprint);
        }
        // If neither source has the name, target stays null and the reference remains unresolved.
        if (target == null) {
            target = getConfiguration().getSuperSchema().getIdentityConstraint(fingerprint);
        }
    }
}
