package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

public class SequenceModelGroup extends ModelGroup {

    /**
     * Ask whether this Term is emptiable, that is, whether it allows zero occurrences
     *
     *
     * @throws net.sf.saxon.type.UnresolvedReferenceException in the case of a schema component that has not yet been resolved
     *
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A sequence is emptiable only if every particle in it is; an empty sequence is therefore
        // emptiable.
        for (Particle aContentModel : contentModel) {
            if (!aContentModel.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ask whether this ModelGroup is a pointless group, that is one that can be eliminated because it adds no value.
     *
     * @param container the parent ComplexTypeDefinition or ModelGroup within which this model group resides
     * @return true if this ModelGroupParticle can safely be eliminated
     */

    public boolean isPointless(ModelGroup container) {
        // Any one of the three conditions is enough for the group to be removed.
        return this.contentModel.size() == 0 ||                     //  A model group must contain at least one particle. However, an empty model group may be created
                                                                        //  as a placeholder when an invalid reference to a non-existent model group definition is detected.
                                                                        //  Treat this as pointless.
                this.contentModel.size() == 1 ||                        //  If there is a single contained particle, the model group is always pointless.
                container instanceof SequenceModelGroup;    //  If this is a SequenceModelGroup contained within another SequenceModelGroup, the inner model group is always pointless.
    }

    /**
     * Check the group for validity. This is called once for each group, after validating each of its components.
     *
     * @param compiler Collects information about the compiled package
     * @throws net.sf.saxon.type.SchemaException
     *          if the definition is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // An xs:all group may not be nested inside a sequence; this check is made before the
        // inherited checks.
        if (containsAll(false)) {
            compiler.error("An <xs:sequence> model group must not contain an <xs:all> model group", this);
            return false;
        }
        return super.validate(compiler);
    }

    public String getCompositorName() {
        return "sequence";
    }

}
