package com.welromex.schema;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference from one schema component to another, identified by name (fingerprint) within a
 * symbol space. The reference is resolved during schema fixup; a reference that cannot be resolved
 * is reported at its location.
 */

public interface ComponentReference extends SourceLocator {

    /**
     * Get the symbol space of the target component, one of the constants in {@link SymbolSpace}
     * @return the symbol space
     */

    public int getSymbolSpace();

    /**
     * Get the fingerprint of the name of the target component
     * @return the fingerprint
     */

    public int getFingerprint();

    /**
     * Ask whether the reference has been resolved
     * @return true if the target is known
     */

    public boolean isResolved();

    /**
     * Try to resolve the reference, looking first in the schema being compiled and then in the
     * schemas already known to the configuration. If the target is not found, the reference
     * remains unresolved.
     * @param compiler the schema compiler (may be null, in which case only the configuration's
     * schemas are searched)
     */

    public void tryToResolve(SchemaCompiler compiler);

    /**
     * Get the target of the reference
     * @return the target component
     * @throws UnresolvedReferenceException if the reference has not been resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException;
}
