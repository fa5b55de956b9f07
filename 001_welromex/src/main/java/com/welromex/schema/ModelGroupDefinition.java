package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents an <xsd:group> definition in the schema
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    /**
     * The name is held as a NamePool name code; the fingerprint, local name and namespace are all
     * derived from it through the configuration's NamePool.
     */
    private int nameCode;
    /**
     * Set only when this group redefines another one; when non-null, validate checks that this
     * group is a valid restriction of it.
     */
    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * Construct a ModelGroupDefinition, supplying the Configuration
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition other) {
        this.redefinedModelGroupDefinition = other;
    }

    /**
     * Get the name of the group, as an integer name code
     *
     * @return the name code of the group
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the fingerprint of the group
     *
     * @return the fingerprint of the group
     */

    public int getFingerprint() {
        // Masking with FP_MASK strips the non-fingerprint bits from the name code, so two groups
        // with the same expanded name give equal fingerprints.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Set the name of the group, as an integer name code
     *
     * @param nameCode the name code of the group
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Ask whether the model group is <em>emptiable</em>, that is if an empty sequence of children conforms
     * to the content model of this group. This is true if all the particles in the content
     * model are emptiable.
     * @return true if the group is emptiable
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // The model group is emptiable if all the contained particles are emptiable
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pointless here means the group adds nothing as a wrapper: with no particles, or only one,
     * the group can be replaced by its content.
     */
    @Override
    public boolean isPointless(ModelGroup container) {
        // A group that is empty or contains a single particle is pointless
        return contentModel.isEmpty() || contentModel.size() == 1;
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        // Meeting this group again on the reference stack means a reference chain has led back to
        // it.
        if (references.contains(this)) {
            String err = "The definition of group " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) +
                    " is circular";
            // The content model is replaced with an empty list before throwing, so later walks
            // over this group's particles cannot loop round the cycle again.
            contentModel = new ArrayList<Particle>(20);
            throw new SchemaException(err, this);
        } else {
            super.lookForCycles(references, compiler);
        }
    }

    /**
     * Validate this model group component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // In progress and valid both return true at once, which also stops recursion through
        // circular references, and invalid returns false.
        boolean result = true;
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                return true;
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
        }
        // Marked in progress before the checks run, so that a re-entrant call through a
        // self-reference returns at once.
        setValidationStatus(SchemaComponent.VALIDATING);

        // A group with no particles is reported as an error and marked invalid without running the
        // other checks.
        if (contentModel == null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // A redefining group must be a valid restriction of the group it redefines
        if (redefinedModelGroupDefinition != null) {
            // Both this group and the redefined group are wrapped as complex types with the same
            // anyType base. This lets the restriction test reuse the complex-type subsumption
            // check.
            TypeReference ref = new TypeReference(StandardNames.XS_ANY_TYPE, getConfiguration(), this);
            ref.setTarget(AnyType.getInstance());
            UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
            rp.setTarget(this);
            r.setParticle(rp);
            // Both wrapper types are given the same variety, VARIETY_ELEMENT_ONLY, so the subsumption
            // check compares like with like.
            r.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);
            r.setBaseTypeReference(ref);
            r.validate(compiler);

            UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
            bp.setTarget(redefinedModelGroupDefinition);
            b.setParticle(bp);
            b.setVariety(ComplexType.VARIETY_ELEMENT_ONLY);
            b.setBaseTypeReference(ref);
            b.validate(compiler);

            // A non-null result is the text explaining why the restriction fails; null means this
            // group is subsumed by the redefined one.
            String problem = r.isSubsumedBy(b, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group " +
                        "that it redefines. " + problem, this);
                result = false;
            }
        }

        // The superclass checks still run after a failed restriction check, so all errors are
        // reported; the result is the AND of both.
        result &= super.validate(compiler);
        setValidationStatus(result ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return result;
    }

    /**
     * Test whether this ModelGroupDefinition represents the same group as another one
     *
     * @param other the other ModelGroupDefinition
     * @return true if the two objects represent (in effect) the same group
     */

    public boolean isSameGroup(ModelGroupDefinition other) {
        // Two distinct objects count as the same group when they have the same name and were
        // declared at the same line, column and system identifier.
        return this == other ||
                (getFingerprint() == other.getFingerprint() &&
                        getLineNumber() == other.getLineNumber() &&
                        getColumnNumber() == other.getColumnNumber() &&
                        getSystemId().equals(other.getSystemId()));
    }

    /**
     * Method required by the serializable interface
     *
     * @param serializer the model serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is left out when the namespace is null or empty, which
        // marks a group with no namespace.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        for (Particle p : getParticles()) {
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    /**
     * Get the type of compositor: all, choice, sequence, or group
     */

    public String getCompositorName() {
        return "modelGroupDefinition";
    }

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
        // The argument's string value selects the property; an unrecognised key returns an empty
        // sequence rather than an error.
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Model Group Definition");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ModelGroupDefinition.this);
                } else if (key.equals("name")) {
                    return new StringValue(ModelGroupDefinition.this.getName(), BuiltInAtomicType.NCNAME);
                } else if (key.equals("target namespace")) {
                    return new AnyURIValue(ModelGroupDefinition.this.getTargetNamespace());
                } else if (key.equals("model group")) {
                    // The model group property is given by the inherited ModelGroup view of this
                    // same object.
                    return ModelGroupDefinition.super.getComponentAsFunction();
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // The function item has arity 1, matching the single key argument read above.
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
