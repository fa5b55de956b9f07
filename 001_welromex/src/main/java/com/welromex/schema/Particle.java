package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A particle in a content model: a term together with its minimum and maximum occurrences
 */
public abstract class Particle extends SimpleComponentReference
    implements UserSchemaComponent {
    /**
     * Special value to represent an unbounded particle
     */

    public static final int UNBOUNDED = -1;

    /**
     * Both bounds default to 1, so a particle occurs exactly once unless set otherwise; UNBOUNDED,
     * -1, marks no upper limit.
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;
    /**
     * Stays false until marked; it decides whether more than one match in a bottom-up scan is
     * treated as a validation failure.
     */
    private boolean vulnerable = false;


    /**
     * Get the maximum occurrence. Value -1 indicates UNBOUNDED
     *
     * @return the maximum number of occurrences
     */

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get the minimum occurrence.
     *
     * @return the minimum number of occurrences
     */

    public final int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the maximum occurrence. Value -1 indicates UNBOUNDED
     *
     * @param max the maximum number of occurrences
     */

    public final void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    /**
     * Set the minimum occurrence.
     *
     * @param min the minimum number of occurrences
     */

    public final void setMinOccurs(int min) {
        minOccurs = min;
    }

    /**
     * Get the term (the contents of the particle)
     *
     * @return the contents of the particle
     */

    public abstract Term getTerm();

    /**
     * Mark this particle as being "vulnerable to violations of the EDC constraint"
     *
     * @param vulnerable set to true if the particle is vulnerable
     */

    public final void setVulnerable(boolean vulnerable) {
        this.vulnerable = vulnerable;
    }

    /**
     * Mark all subparticles of this particle as vulnerable to violations of the EDC constraint
     */

    public void markVulnerableSubParticles() {
    }

    /**
     * Determine whether this particle is vulnerable (that is, if more than one match is found
     * in a bottom-up scan, should this be treated as means that the validation against this
     * particle fails?)
     *
     * @return true if this particle has been marked as vulnerable
     */

    public final boolean isVulnerable() {
        return vulnerable;
    }


    /**
     * Compute the cardinality properties for a particle from its minOccurs/maxOccurs properties
     *
     * @param minOccurs the minimum occurrences
     * @param maxOccurs the maximum occurrences
     * @return the cardinality as defined by the bits in {@link StaticProperty#CARDINALITY_MASK}
     */

    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        // Any upper bound above 1 counts as "many". For example, min 1 max 5 gives one-or-more and
        // min 2 max 5 gives zero-or-more, because only minOccurs of exactly 1 gives the
        // one-or-more result.
        if (maxOccurs == UNBOUNDED || maxOccurs > 1) {
            if (minOccurs == 1) {
                return StaticProperty.ALLOWS_ONE_OR_MORE;
            }
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        } else if (maxOccurs == 1) {
            // With maxOccurs 1, minOccurs 0 gives zero-or-one; any other minOccurs gives exactly
            // one.
            if (minOccurs == 0) {
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
            }
            return StaticProperty.EXACTLY_ONE;
        }
        // maxOccurs 0, or a negative value other than UNBOUNDED, allows no occurrence and returns
        // no cardinality bits.
        return 0;
    }

    /**
     * Ask whether wildcards are allowed anywhere under this group
     *
     * @return true if any form of wildcard is present
     */

    public abstract boolean containsElementWildcard();

    /**
     * Gather all the element particles appearing within this particle, with their cardinalities
     *
     * @param result          A map holding the results. This is a set of entries mapping element name fingerprint
     *                        to cardinality. If the particle can include two child elements with the same name, but
     *                        they have different types, the result is indeterminate (either type might be taken).
     *                        This will not cause undetected type errors, because the element declarations will
     *                        individually be checked for Element Declarations Consistent; but it might cause
     *                        surprising results.
     * @param ignoreWildcards true if xs:any wildcards are to be ignored. This is set when checking whether the model
     *                        group satisfies the unique particle attribution constraint
     */

    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException;


    /**
     * Ask whether this particle is emptiable, that is, if its contents can be left empty.
     * <p/>
     * <p>This is defined in the spec as returning true if the term is
     * a model group and the {term} can be empty, false otherwise.</p>
     *
     * @return true if this particle can be empty.
     */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Get the type of those element children of this particle that match a given element fingerprint.
     *
     * @param fp the element fingerprint to be matched
     * @return the type associated with that element fingerprint
     */

    public abstract SchemaType getElementParticleType(int fp);

    /**
     * Ask how frequently a given element fingerprint can occur within this particle
     *
     * @param fp Fingerprint of the named element
     * @return the way in which the particle permits that element to occur
     */

    public abstract int getElementParticleCardinality(int fp);


    /**
     * Resolve references within the component, returning true if the reference was successfully resolved
     * or if no action is needed, false if
     * the reference could not yet be resolved (e.g. because it's a forward reference).
     *
     * @param compiler the schema compiler
     */

    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    /**
     * Ask whether the particle is pointless, that is, it would be reduced out entirely from the
     * schema if the user had lavished unlimited time on validating the schema
     *
     * @param container the model group containing this particle
     * @return true if this model component is pointless, at least in the context of its container
     */

    public abstract boolean isPointless(ModelGroup container);

    /**
     * Validate the constraints on this particle.
     *
     * @param compiler the schema compiler
     */

    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Perform any extra compile-time processing of this particle.
     *
     * @param compiler the schema compiler
     */

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Method required by the serializable interface.
     *
     * @param serializer the serializer in use
     */

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Return a representation of this schema component as a function item (of XDM type function(kv:kvmap) as item()*)
     *
     * @return a FunctionItem (specifically, a Callable wrapped in a CallableFunctionItem) that,
     * when called, takes an argument whose string value is the
     * property name of an overview function defined in the XDM Schema specification,
     * and returns the value of that overview function. This is represented in its property form.
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        // The argument's string value selects the property; an unrecognised key gives an empty
        // sequence.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Particle");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(Particle.this);
                } else if (key.equals("min occurs")) {
                    return new Int64Value(Particle.this.getMinOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                } else if (key.equals("max occurs")) {
                    // A negative maxOccurs is UNBOUNDED and is returned as the string "unbounded"
                    // instead of an integer.
                    return Particle.this.getMaxOccurs() < 0 ?
                            new StringValue("unbounded") :
                            new Int64Value(Particle.this.getMaxOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                } else if (key.equals("term")) {
                    // This cast assumes the term is also a SchemaComponent, so that it can give
                    // its own function view.
                    return UserSchemaComponent.componentAsFunction((SchemaComponent) Particle.this.getTerm());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
