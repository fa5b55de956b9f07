package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.z.IntHashSet;

/**
 * This class represents an element wildcard particle in the schema model.
 */

public class ElementWildcard extends Particle 
{
    private Wildcard wildcard;

    public ElementWildcard(EnterpriseConfiguration config) {
        // The wildcard gets its configuration before the particle does, so getElementParticleType
        // can rely on both.
        wildcard = new Wildcard();
        wildcard.setConfiguration(config);
        setConfiguration(config);
    }

    public ElementWildcard copy() {
        ElementWildcard e = new ElementWildcard(getConfiguration());
        // The copy shares the same Wildcard object, so a change to the wildcard through either
        // particle is seen by both.
        e.wildcard = wildcard;
        e.setMinOccurs(getMinOccurs());
        e.setMaxOccurs(getMaxOccurs());
        return e;
    }

    /**
     * Construct an element wildcard containing the given wildcard
     * @param wc   The Wildcard contained in the element wildcard
     */

    public ElementWildcard(Wildcard wc) {
        // This constructor sets no configuration. getElementParticleType and
        // getElementParticleCardinality read the configuration, so setConfiguration must be called
        // before they are used.
        wildcard = wc;
    }

     /**
      * Set the Wildcard associated with the ElementWildcard
      * @param wildcard the wildcard to be used
      */

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Get the Saxon wildcard contained in the element wildcard
     * @return   the Saxon wildcard in the element wildcard
     */

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Is the particle emptiable?
     *
     * @return true if when strict validation is active, the particle can match an
     * empty sequence of children.
     */

    public boolean isEmptiable() {
        return getMinOccurs() == 0;
    }

    /**
     * Test whether a particle is pointless. This is false if the particle is an ElementWildcard.
     * @param container the containing model group
     * @return true if the model group should be eliminated; the effect of eliminating
     *         it is that the contained term should be used instead. Always false for a
     *         wildcard.
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Get the fixed term associated with this particle, if any
     * @return The Saxon wildcard
     */

    public Term getTerm() {
        return wildcard;
    }

    /**
     * Fixup references; there is nothing to fix up in a wildcard
     * @return always true
     * @throws SchemaException
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A wildcard holds no references, so it is marked fixed up at once and never fails.
        setFixupStatus(3);
        return true;
    }


    /**
     * Compile an element wildcard.
     * Nothing to do
     * @throws SchemaException
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implement the TypeParticle interface:
    //////////////////////////////////////////////////////////////////////////////


    /**
     * Get the element type associated with an element name
     *
     * @param fingerprint  The name of the element, from the standard Saxon name pool
     *
     * @return A schema type, which is either the schema type of the element if it exists,
     * or AnyType otherwise
     */

    public SchemaType getElementParticleType(int fingerprint) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(fingerprint, true, config, null)) {
            // With "skip", the content is not checked, so any matching element is typed as
            // anyType.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                // With "strict", a matched name that has no global declaration gives null, the
                // same result as a name the wildcard does not match.
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return null;
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            } else {   // processContents="lax"
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                // With "lax", an undeclared element falls back to anyType instead of failing.
                if (decl == null) {
                    return AnyType.getInstance();
                } else {
                    try {
                        return decl.getType();
                    } catch (UnresolvedReferenceException e) {
                        throw new IllegalStateException(e.getMessage());
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Get the cardinality of a particle that matches the supplied
     * element.
     *
     * @param fingerprint  The name of the element, from the standard Saxon name pool
     * @return The cardinality of the particle that matches the given element
     */

    public int getElementParticleCardinality(int fingerprint) {
        EnterpriseConfiguration config = getConfiguration();
        if (wildcard.matches(fingerprint, true, config, null)) {
            return Particle.computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            // This matches the value ElementParticle returns for a name it does not match.
            return StaticProperty.ALLOWS_ZERO;
        }
    }


    /**
     * Determine if the model group contains an element wildcard
     *
     * @return true if the model group contains at least one element wildcard
     */

    public boolean containsElementWildcard() {
        return true;
    }

    /**
     * Add the permitted elements to the supplied set. A wildcard is represented
     * by the value -1, which is added unless wildcards are to be ignored.
     * @param result the set into which the result will be written
     * @param ignoreWildcards true if wildcards are to be ignored
     * @throws SchemaException 
     */

    public void gatherAllPermittedElements(final IntHashSet result, boolean ignoreWildcards)
	    		throws SchemaException {
		if(!ignoreWildcards) {
			// The value -1 stands for "any element", so callers must treat it as a marker and not
			// as a fingerprint.
			result.add(-1);
		}
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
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
        // The id is fetched before the element is started, so any output that getting the id
        // produces cannot land inside this element.
        String id = serializer.getId(wildcard, false);
		serializer.startElement("elementWildcard");
		serializer.emitAttribute("minOccurs", "" + getMinOccurs());
		serializer.emitAttribute("maxOccurs", (getMaxOccurs() < 0 ? "unbounded"
				: "" + getMaxOccurs()));
		serializer.emitAttribute("ref", id);
		serializer.endElement();
	}

    /**
     * Return the wildcard of this term as an XPath function item (a reified function)
     */

    public FunctionItem getTermComponentAsFunction() {
        return wildcard.getComponentAsFunction();
    }
}
