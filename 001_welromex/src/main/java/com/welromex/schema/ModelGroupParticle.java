package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntHashSet;

/**
 * Represents a reference to a model group in the schema. The model group itself, normally a ModelGroupDefinition,
 * may not be resolved at the time of validation of the schema document, but it will have been resolved
 * by the time this object is used at runtime.
 */

public class ModelGroupParticle
        extends Particle
        implements ComponentReference {

    /**
     * Construct an ModelGroupParticle
     *
     * @param config the configuration
     */

    public ModelGroupParticle(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public boolean isResolved() {
        // A null target means the reference has not been bound to a group yet; getTarget throws in
        // that state.
        return target != null;
    }

    public ModelGroup getGroup() throws UnresolvedReferenceException {
        return (ModelGroup) getTarget();
    }

    public int getSymbolSpace() {
        // Group references are resolved in the symbol space for group names, so they cannot clash
        // with element or type names that are equal.
        return 804;
    }

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // The reference can be empty if it may occur zero times or if the group it refers to is
        // emptiable. The group is looked up only when minOccurs is not 0.
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A null result means the reference could not be validated; the particle is marked as
        // fixup-failed, status 4.
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler);
        if (decl == null) {
            setFixupStatus(4);
            return false;
        }
        // Each fixup starts the cycle check with a new, empty reference stack.
        lookForCycles(new Stack<>(), compiler);
        setFixupStatus(3);
        return true;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Seeing this reference on the stack again means the group definitions refer to one
        // another in a loop.
        if (references.contains(this)) {
            String err = "The definition of group " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) +
                    " is circular";
            throw new SchemaException(err);
        }
        // The reference is resolved before the cycle check goes on. An unresolved reference stops
        // the search here rather than throwing.
        tryToResolve(compiler);
        if (isResolved()) {
            getGroup().lookForCycles(references, compiler);
        }
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            // The prepared schema is searched first; the configuration's super-schema is searched
            // only if the group is not found there.
            target = compiler.getPreparedSchema().getGroup(getFingerprint());
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
        }
    }

    /**
     * Ask if this particle is <em>pointless</em>: that is, it would be reduced out entirely from the
     * schema if the user had lavished unlimited time on validating the schema
     *
     * @param container the model group containing this particle
     * @return true if this model component is pointless, at least in the context of its container
     */
    public boolean isPointless(ModelGroup container) {
        // Only a reference with minOccurs and maxOccurs both 1 can be pointless; any other
        // occurrence range changes the content model.
        return getMinOccurs() == 1 && getMaxOccurs() == 1 &&
                ((ModelGroup) getTarget()).isPointless(container);
    }


    /**
     * Get the type of those element children of this particle that match a given element fingerprint
     *
     * @param fp the element fingerprint to be matched
     * @return the type associated with that element fingerprint
     */

    public SchemaType getElementParticleType(int fp) {
        return getGroup().getElementParticleType(fp);
    }

    /**
     * Ask how frequently a given element fingerprint can occur within this particle
     *
     * @param fp Fingerprint of the named element
     * @return the way in which the particle permits that element to occur
     */

    public int getElementParticleCardinality(int fp) {
        int card = getGroup().getElementParticleCardinality(fp);
        // The group's cardinality for the element is multiplied by this reference's own occurrence
        // range. For example, an element allowed exactly once in a group referenced with
        // maxOccurs="unbounded" becomes one-or-more.
        return Cardinality.multiply(card, computeParticleCardinality(getMinOccurs(), getMaxOccurs()));
    }

    /**
     * Ask whether wildcards are allowed anywhere under this particle
     *
     * @return true if element wildcard particles are present
     */

    public boolean containsElementWildcard() {
        return getGroup().containsElementWildcard();
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    @Override
    public void markVulnerableSubParticles() {
        // The subparticles become vulnerable when this reference can repeat, that is when
        // maxOccurs is greater than 1 or unbounded.
        getGroup().markVulnerableSubParticles(getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED);
    }


    // ordinary validation
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        int validationStatus = getValidationStatus();

        switch (validationStatus) {
            case SchemaComponent.INVALID:
                return false;
            case SchemaComponent.VALIDATING:
                // A validation in progress is reported as failure here rather than success as in
                // ModelGroupDefinition.validate.
                return false;   // avoid infinite recursion in case of circularity
            case SchemaComponent.VALIDATED:
                return true;
        }
        // validateReference is called before isResolved is tested, so it gets the chance to bind
        // the target first.
        ModelGroup decl = (ModelGroup) PreparedSchema.validateReference(this, compiler);
        if (isResolved()) {
            result = decl.validate(compiler);

            // A group whose first particle refers to an xs:all group may not repeat. The check
            // runs only when the group itself validated.
            if (result && (getMaxOccurs() == UNBOUNDED || getMaxOccurs() > 1)) {
                List<Particle> particles = decl.getParticles();
                if (particles.isEmpty()) {
                    // do nothing
                } else {
                    Particle first = particles.get(0);
                    if (first instanceof ModelGroupParticle && first.getTerm() instanceof AllModelGroup) {
                        compiler.error("A group defined using <xs:all> cannot occur more than once",
                                this);
                        result = false;
                    }
                }
            }

            // A repeatable reference marks the group's subparticles as vulnerable to Element
            // Declarations Consistent violations.
            if (getMaxOccurs() > 1 || getMaxOccurs() == UNBOUNDED) {
                decl.markVulnerableSubParticles(true);
            }
        } else {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        return result;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        ((ModelGroup) getTarget()).compile(compiler);
    }

    public Term getTerm() {
        return getGroup();
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is the UNBOUNDED marker and is written out as the keyword
        // "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : "" + getMaxOccurs());
        // A named group definition is written as a reference to its serializer id; any other group
        // is written out in full inline.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }

}
