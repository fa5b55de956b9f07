package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An xs:choice model group: exactly one of the contained particles is matched (on each occurrence
 * of the group).
 */

public class ChoiceModelGroup extends ModelGroup {

    /**
     * Ask whether this Term is emptiable, that is, whether it allows zero occurrences
     *
     * @throws net.sf.saxon.type.UnresolvedReferenceException in the case of a schema component that has not yet been resolved
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A choice is emptiable if any one of its branches is; a choice with no branches matches
        // nothing, not even empty content.
        for (Particle p : contentModel) {
            if (p.isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this ModelGroup is a pointless group, that is one that can be eliminated because it adds no value.
     *
     * @param container the parent ComplexTypeDefinition or ModelGroup within which this model group resides
     * @return true if this group can safely be eliminated
     */

    public boolean isPointless(ModelGroup container) {
        // The single-particle test applies whatever the container is. A choice of several
        // particles is pointless only inside another choice.
        return this.contentModel.size() == 1 ||                     //  A choice of one particle is that particle.
                container instanceof ChoiceModelGroup;              //  A choice within a choice adds its branches to the outer choice.
    }

    /**
     * Check the group for validity. This is called once for each group, after validating each of its components.
     *
     * @param compiler Collects information about the compiled package
     * @throws net.sf.saxon.type.SchemaException
     *          if the definition is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // An xs:all inside a choice is rejected before, and instead of, the general checks in the
        // superclass, so the particles are not validated in that case.
        if (containsAll(false)) {
            compiler.error("An <xs:choice> model group must not contain an <xs:all> model group", this);
            return false;
        }
        return super.validate(compiler);
    }

    public String getCompositorName() {
        return "choice";
    }

}
