package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a named schema component within a given symbol space (for example, the head of a
 * substitution group, or the element declaration referred to by an element particle). The
 * reference holds the name of the target, and the target itself once it has been resolved.
 */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    /**
     * The name code of the target component; -1 if no name has been set
     */
    protected int nameCode = -1;

    /**
     * The target component; null until the reference has been resolved
     */
    protected SchemaComponent target;

    /**
     * The symbol space of the target, one of the constants in {@link SymbolSpace}
     */
    protected int symbolSpace;

    /**
     * Constructor used by subclasses, which set the name and symbol space themselves
     */

    protected SimpleComponentReference() {
    }

    /**
     * Create a reference to a named component
     * @param symbolSpace the symbol space of the target, for example {@link SymbolSpace#ELEMENT}
     * @param nameCode the name code of the target
     * @param config the configuration
     */

    public SimpleComponentReference(int symbolSpace, int nameCode, EnterpriseConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    /**
     * Set the name code of the target component
     * @param nameCode the name code
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the name code of the target component
     * @return the name code, or -1 if none has been set
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the fingerprint of the name of the target component
     * @return the fingerprint (the low-order 20 bits of the name code)
     */

    public int getFingerprint() {
        // With no name set this is -1 & FP_MASK, which is FP_MASK itself rather than -1, so a
        // lookup would search for that fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Set the target of the reference. If no name has yet been given to the reference, it takes
     * the name of the target.
     * @param target the component referred to
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
        // An explicit name is never overwritten, even if it differs from the target's. Only
        // element and attribute declarations supply a name here; any other target leaves the name
        // code at -1.
        if (nameCode == -1) {
            if (target instanceof ElementDecl) {
                nameCode = ((ElementDecl) target).getNameCode();
            } else if (target instanceof AttributeDecl) {
                nameCode = ((AttributeDecl) target).getNameCode();
            }
        }
    }

    public boolean isResolved() {
        return target != null;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // Callers that must not fail should test isResolved() first, since this throws instead of
        // returning null.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Try to resolve the reference: the component of the right kind with the right name is looked
     * for in the schema being compiled, and then in the schemas known to the configuration.
     * @param compiler the schema compiler, or null if only the configuration's schemas are to be searched
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being compiled is searched first, so its components win over the
        // configuration's. The second search runs only if the first found nothing. A resolved
        // reference is never looked up again.
        if (target == null && compiler != null && compiler.getPreparedSchema() != null) {
            target = lookup(compiler.getPreparedSchema());
        }
        if (target == null && getConfiguration() != null) {
            target = lookup(getConfiguration().getSuperSchema());
        }
    }

    /**
     * Returns null both when no component has this name and when the symbol space is not one of
     * the listed constants. Either way the reference stays unresolved.
     */
    private SchemaComponent lookup(PreparedSchema schema) {
        int fp = getFingerprint();
        switch (getSymbolSpace()) {
            case SymbolSpace.ELEMENT:
                return schema.getElementDecl(fp);
            case SymbolSpace.ATTRIBUTE:
                return schema.getAttributeDecl(fp);
            case SymbolSpace.TYPE:
                return schema.getType(fp);
            case SymbolSpace.GROUP:
                return schema.getGroup(fp);
            case SymbolSpace.ATTRIBUTE_GROUP:
                return schema.getAttributeGroup(fp);
            case SymbolSpace.NOTATION:
                return schema.getNotation(fp);
            case SymbolSpace.IDENTITY_CONSTRAINT:
                return schema.getIdentityConstraint(fp);
            default:
                return null;
        }
    }
}
