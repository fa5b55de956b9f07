package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.z.IntHashSet;

/**
 * This class represents an element particle in the schema model.
 */

public class ElementParticle extends Particle
{
    /**
     * Construct an element particle with minOccurs and maxOccurs both set to one.
     * @param config The configuration
     * @param locator the location of the particle in the schema document
     */
    public ElementParticle(EnterpriseConfiguration config, SourceLocator locator) {
        // Minimum and maximum both start at one, so a particle with no occurrence bounds set
        // matches exactly one element.
        setMinOccurs(1);
        setMaxOccurs(1);
        setLocator(locator);
        setConfiguration(config);
        symbolSpace = 801;
    }

    /**
     * The copy has no locator, and it shares the same declaration object as this particle.
     */
    public ElementParticle copy() {
        ElementParticle p = new ElementParticle(getConfiguration(), null);
        p.nameCode = nameCode;
        // setReference also sets the name code from the declaration, so the assignment of nameCode
        // just above is then overwritten by the declaration's name code.
        p.setReference(getDeclaration());
        p.setMinOccurs(getMinOccurs());
        p.setMaxOccurs(getMaxOccurs());
        return p;
    }


    /**
     * Returns the display name of the element
     * @return  the name as held in the name pool, e.g. "prefix:localname"
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Returns the namespace URI of this element
     * @return String containing the target namespace of the element declaration
     */

    public String getNamespaceURI() {
        return getDeclaration().getTargetNamespace();
    }

    /**
     * Returns the local name of the element particle
     * @return The local name of this element
     */

     public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Returns the element declaration (Schema)
     *
     * @return a valid element declaration.
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        // Throws UnresolvedReferenceException while the reference has not been resolved, so
        // callers that run before fixup must be ready for it.
        return (ElementDecl)getTarget();
    }

    /**
     * Set the element declaration (call during parsing of the schema)
     * @param declaration  The element declaration
     */

    public void setReference(ElementDecl declaration) {
        setNameCode(declaration.getNameCode());
        setTarget(declaration);
    }

    /**
     * Is the particle emptiable?
     *
     * @return true if when strict validation is active, the particle can match an
     * empty sequence of children.
     */

    public boolean isEmptiable() {
        // Only minOccurs counts here, because a single element particle can match an empty
        // sequence only when it is optional.
        return getMinOccurs() == 0;
    }

    /**
     * Test whether a particle is pointless. An element particle is never pointless.
     * @param container the containing model group
     * @return always false for an element particle
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Search for cycles; for an element particle this only attempts to resolve the reference
     *
     * @param references A Stack of (ElementDecl) of items that are derived from things checked
     *                   before us.
     * @param compiler the schema compiler
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     *
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // An element reference does not recurse into the declaration here, so a cycle through
        // element declarations is not reported by this method.
        tryToResolve(compiler);
    }

    /**
     * Fixup the reference to the element declaration
     *
     * @param compiler the schema compiler
     * @return false if the reference could not be resolved or the fixup of the declaration failed
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     *
     */

    public boolean fixup(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // The declaration is looked up only on the first call. Later calls skip it and return
        // true, even when the first attempt failed.
        if (getFixupStatus() == 0) {
            // The status is set before the declaration is fixed up, so a cycle that re-enters this
            // particle finds a non-zero status and stops.
            setFixupStatus(2);
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            if (decl == null) {
                // The failed status is kept, because the early return skips the final status
                // update.
                setFixupStatus(4);
                return false;
            }
             result = decl.fixup(compiler);
        }
        setFixupStatus(3);
        return result;
    }


    /**
     * Validate the element particle
     * @return true if the item validates, false otherwise.
     * @param compiler the schema compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Status VALIDATING counts as success, so a recursive re-entry while the declaration is
        // still being validated ends the recursion instead of looping.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
            case SchemaComponent.INCOMPLETE:
                return false;
            default: {
                if (!isResolved()) {
                    tryToResolve(compiler);
                    if (!isResolved()) {
                        String err = "Element " + Err.wrap(getDisplayName()) + " is referenced, but has not been declared";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INCOMPLETE);
                        return false;
                    }
                }
                // mark as in progress while the declaration is validated
                setValidationStatus(SchemaComponent.VALIDATING);
                boolean result;
                result = getDeclaration().validate(compiler);
                // The outcome is cached, so later calls return it without validating the
                // declaration again.
                setValidationStatus((result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID));
                return result;
            }
        }
    }

    /**
     * Compile an Element Particle
     * "Compilation" consists of walking the schema tree building things
     * up into symbol tables etc. Note that a finer grain is not possible here, as we can get recursive
     * references to groups that include groups, so we can't just compile things in tidy order.
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Only a particle that passed validation is compiled; any other status makes this method
        // do nothing.
        if (!(getValidationStatus()==SchemaComponent.VALIDATED)) {
            return;        
        }
        SchemaType type = getDeclaration().getType();
        if (type instanceof UserComplexType) {
            UserComplexType complexType = (UserComplexType)type;
            complexType.compile(compiler);
        }
    }

    /**
     * Get the fixed term associated with this particle, if any
     *
     * @return An Element Decl
     */

    public Term getTerm() {
        return getDeclaration();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implement the TypeParticle interface:
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Get the element type of an element particle
     *
     * @param fingerprint  Of the name of the element, from the standard Saxon name pool

     * @return The type of the element if it exists, null otherwise
     */

    public SchemaType getElementParticleType(int fingerprint) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // The low 20 bits of the name code form the fingerprint. The particle's own name is
            // checked before the substitution group members.
            if (fingerprint == (nameCode & NamePool.FP_MASK)) {
                return decl.getType();
            }
            Set<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
            for (ElementDecl mem : subsGroup) {
                if (mem.getFingerprint() == fingerprint) {
                    return mem.getType();
                }
            }
            return null;
        } catch (UnresolvedReferenceException e) {
            // An unresolved reference is not expected this late, so it is reported as an unchecked
            // failure.
            throw new IllegalStateException(e.getMessage());
        }

    }

    /**
     * Get the cardinality of a named element
     *
     * @param fingerprint  The name of the element, from the standard Saxon name pool
     * @return The cardinality if the element exists
     */

    public int getElementParticleCardinality(int fingerprint) {
        if (fingerprint == (nameCode & NamePool.FP_MASK)) {
            // A member of the substitution group gets the particle's own cardinality, because it
            // occupies the same slot in the content model.
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl)getTarget();
        Set<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        for (ElementDecl mem : subsGroup) {
            if (mem.getFingerprint() == fingerprint) {
                return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        // This value is returned when the name matches neither the particle nor any member of its
        // substitution group.
        return StaticProperty.ALLOWS_ZERO;
    }


    /**
     * Determine if the model group contains an element wildcard
     * @return  always false for an element particle
     */

    public boolean containsElementWildcard() {
        return false;
    }

    /**
     * Add the fingerprints of the element and of all members of its substitution group
     * to the supplied set
     * @param result An IntHashSet into which the result will be written
     * @param ignoreWildcards not used for an element particle
     * @throws SchemaException 
     */
    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
    		throws SchemaException {
        try {
        	ElementDecl decl = (ElementDecl)getTarget();
        	// The set receives fingerprints, not full name codes, so prefixes are ignored and each
        	// name is added once.
        	result.add(nameCode & NamePool.FP_MASK);
        	Set<ElementDecl> subsGroup = decl.getSubstitutionGroupMembers();
        	for (ElementDecl mem : subsGroup) {
        		result.add(mem.getNameCode() & NamePool.FP_MASK);
        	}
        } catch (UnresolvedReferenceException e) {
        	throw new IllegalStateException(e.getMessage());
        }
    }

    public String toString() {
        return "ElementParticle " + getName();
    }

    /**
	 * Serialize this particle
	 * 
	 * @param serializer
	 *            The serializer used to produce the output
	 * @throws net.sf.saxon.trans.XPathException
	 *             When serializing fails
	 */
	public void serializeParticle(SchemaModelSerializer serializer)
			throws XPathException {
		serializer.startElement("elementParticle");
		serializer.emitAttribute("minOccurs", "" + getMinOccurs());
		// A negative maxOccurs means unbounded.
		serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded"
				: "" + getMaxOccurs()));
		serializer
				.emitAttribute("ref", serializer.getId(getTarget(), false));
		serializer.endElement();
	}


}
