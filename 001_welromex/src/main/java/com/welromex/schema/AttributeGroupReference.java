package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Stack;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a AttributeGroup (that is, the use of a attributeGroup element within
 * an element or complexType definition)
 */

public final class AttributeGroupReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private AttributeGroupDecl target;

    /**
     * Constructor
     *
     * @param fingerprint the fingerprint of the name of the attribute group that is the
     * target of the reference
     */

    public AttributeGroupReference(EnterpriseConfiguration config, int fingerprint) {
        setConfiguration(config);
        setFingerprint(fingerprint);
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
    * Get the symbol space of this reference
    */

    public int getSymbolSpace() {
        // Fixed symbol space code that identifies which kind of named component the reference
        // targets.
        return 805;
    }

    /**
     * Set the fingerprint of this AttributeGroupRef object
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of this AttributeGroupRef object
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the (possibly union) attribute wildcard for this reference
     *
     * @return the wildcard
     *
     * @throws UnresolvedReferenceException if the component pointed to by the reference
     * has not yet been defined.
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler compiler)
            throws UnresolvedReferenceException {

        return getAttributeWildcard(compiler, new Stack<AttributeGroupDecl>());
    }

    protected AttributeWildcard getAttributeWildcard(SchemaCompiler compiler, Stack<AttributeGroupDecl> stack)
            throws UnresolvedReferenceException {
        tryToResolve(compiler);
        if (target == null) {
            // Throws instead of returning null, so callers can tell an unresolved reference apart
            // from a missing wildcard.
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        // The target is already on the current recursion path, so it adds no wildcard and the
        // recursion stops.
        if (stack.contains(target)) {
            return null;
        }
        return target.getAttributeWildcard(compiler, stack);
    }


    /**
     * Ensure that the references concerned have all been resolved
     *
     * @param compiler Details of prepared schema
     * @throws SchemaException
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        AttributeGroupDecl decl = (AttributeGroupDecl) PreparedSchema.validateReference(this, compiler);
        if (decl == null) {
            setFixupStatus(4);
            return false;
        }
        // Cycles are checked only after the reference has resolved.
        lookForCycles(new Stack<AttributeGroupDecl>(), compiler);
        setFixupStatus(3);
        // A reference is valid as soon as it resolves, so validation is marked complete here as
        // well.
        setValidationStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Ensure that the object contained in the reference is valid
     *
     * @param compiler the Prepared Schema
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == 0) {
            boolean b = fixup(compiler);
            if (b) {
                setFixupStatus(3);
                setValidationStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
                setFixupStatus(4);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        } else if (getFixupStatus() == 4) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        } else {
            setValidationStatus(SchemaComponent.VALIDATED);
            return true;
        }
    }

    @Override
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        // Cycle detection applies only to XSD 1.0; under 1.1 circular attribute group references
        // are permitted.
        if (compiler.getLanguageVersion() == 11) return;
        // for XSD 1.1, it's now OK to have cycles in attribute group definitions

        try {
            if (references.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(compiler.getNamePool().getDisplayName(getFingerprint())) + " is circular");
            }
            int fp = getFingerprint();
            // A fingerprint of -1 marks a reference whose cycle was already reported. It returns
            // quietly so the error is not repeated.
            if (fp == -1) {
                // We have already reported an error on this reference; don't report the same one again
                return;
            }
            AttributeGroupDecl group = compiler.getPreparedSchema().getAttributeGroup(fp);
            // An unknown group is skipped here, since resolution failures are reported by fixup
            // instead.
            if (group != null) {
                references.push(this);
                group.lookForCycles(references, compiler);
                references.pop();
            }
        } catch (SchemaException err) {
            // Poisons the reference so that later cycle checks through it return early instead of
            // throwing again.
            fingerprint = -1;
            throw err;
        }
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // A null compiler skips the prepared schema, and only the super schema is consulted.
        if (compiler != null) {
            PreparedSchema schema = compiler.getPreparedSchema();
            // Once a target is found it is kept, so later calls never look it up again.
            if (target == null) {
                target = schema.getAttributeGroup(getFingerprint());
            }
        }
        if (target == null) {
            // Falls back to the configuration's super schema when the prepared schema has no group
            // with this name.
            target = getConfiguration().getSuperSchema().getAttributeGroup(getFingerprint());
        }
    }

    /**
    * Return the AttributeGroupDecl that this reference points to
    *
    * @return the AttributeGroupDecl
    *
    * @throws UnresolvedReferenceException if the component pointed to by the reference
    * has not yet been defined.
    */

    public SchemaComponent getTarget() {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * By the time the elaborate method is called all links to declarations will
     * have been made. Note that it is possible that a schema component containing
     * other components is re-elaborated, but the components it contains are not
     * re-elaborated.
     *
     * @param compiler the Schema Compiler
     * @throws SchemaException
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {}

}
