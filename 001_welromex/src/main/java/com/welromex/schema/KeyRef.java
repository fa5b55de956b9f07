package com.welromex.schema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An xs:keyref identity constraint: within the scope of the element, each combination of field
 * values of the selected nodes must match the value of the key (or unique constraint) that the
 * keyref refers to.
 */

public class KeyRef extends IdentityConstraint {

    /**
     * Starts as the refer attribute's fingerprint; setTarget replaces it with the fingerprint of
     * the constraint actually found.
     */
    private int referFingerprint;
    private IdentityConstraint target;

    /**
     * Create a keyref
     * @param referFingerprint the fingerprint of the name of the key or unique constraint
     * named in the refer attribute
     */

    public KeyRef(int referFingerprint) {
        this.referFingerprint = referFingerprint;
    }

    /**
     * Get the fingerprint of the name of the referenced key
     * @return the fingerprint of the constraint named in the refer attribute
     */

    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the referenced key or unique constraint
     * @param target the referenced constraint
     */

    public void setTarget(IdentityConstraint target) {
        this.target = target;
        // The fingerprint follows the target, so a keyref created with -1, as the loader does,
        // takes the referenced constraint's fingerprint.
        referFingerprint = target.getFingerprint();
    }

    /**
     * Get the referenced key or unique constraint
     * @return the constraint named in the refer attribute
     * @throws UnresolvedReferenceException if the reference has not been resolved
     */

    public IdentityConstraint getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            // The unresolved reference is always reported with kind xs:key, whichever kind the
            // refer attribute was meant to name.
            throw new UnresolvedReferenceExceptionImpl(
                    new IdentityConstraintReference(referFingerprint, StandardNames.XS_KEY, getConfiguration(), this));
        }
        return target;
    }

    /**
     * Resolve the reference to the referenced key
     * @param compiler the schema compiler
     * @return true if the referenced key was found
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (target == null) {
            // A target already set by setTarget is kept. Otherwise the schema being compiled is
            // searched before the configuration's super-schema.
            target = compiler.getPreparedSchema().getIdentityConstraint(referFingerprint);
            if (target == null) {
                target = getConfiguration().getSuperSchema().getIdentityConstraint(referFingerprint);
            }
        }
        if (target == null) {
            compiler.error("The key " + Err.wrap(compiler.getNamePool().getDisplayName(referFingerprint)) +
                    " referenced from keyref " + Err.wrap(getName()) + " has not been declared", this);
            setFixupStatus(4);
            return false;
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate the keyref: besides the checks applying to all identity constraints, the referenced
     * constraint must be a key or unique constraint with the same number of fields.
     * @param compiler the schema compiler
     * @return true if the keyref is valid
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!super.validate(compiler)) {
            return false;
        }
        // A keyref that has not been fixed up is resolved here. If resolution fails, fixup has
        // already reported the error, so no second message is given.
        if (target == null && !fixup(compiler)) {
            return false;
        }
        // From here the target is non-null. Only a key or unique constraint may be referenced.
        if (target instanceof KeyRef) {
            compiler.error("The refer attribute of keyref " + Err.wrap(getName()) +
                    " must identify a key or unique constraint, not a keyref", this);
            return false;
        }
        // Fields are matched by position, so the counts must agree; a two-field keyref cannot
        // refer to a one-field key.
        if (target.getFields().size() != getFields().size()) {
            compiler.error("The keyref " + Err.wrap(getName()) + " has " + getFields().size() +
                    " field(s), but the key " + Err.wrap(target.getName()) + " that it refers to has " +
                    target.getFields().size(), this);
            return false;
        }
        return true;
    }
}
