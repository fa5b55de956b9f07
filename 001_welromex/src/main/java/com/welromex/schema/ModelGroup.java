package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;

/**
 * This class is the superclass of the compositors (such as xs:sequence or xs:all),
 * representing a model group made up of a list of particles.
 */

public abstract class ModelGroup extends SchemaStructure implements UserSchemaComponent, Term {

    // the particles making up this model group
    protected List<Particle> contentModel;
    /**
     * Built lazily by getSimplifiedContentModel and then cached; it is never reset, so particles
     * added afterwards do not appear in it.
     */
    protected List<Particle> simplifiedContentModel;

    public ModelGroup(){
        // Initial capacity only; the list grows as needed.
        contentModel = new ArrayList<>(20);
    }

    public abstract String getCompositorName();

    /**
     * Add a particle to the content model
     *
     * @param particle the particle to be added
     */

    public void addParticle(Particle particle){
        if(particle != null) {
            // A particle with maxOccurs=0 can never match anything, so it is dropped rather than
            // stored.
            if (particle.getMinOccurs() == 0 && particle.getMaxOccurs() == 0) {
                // ignore the particle
            } else {
                contentModel.add(particle);
            }
        }
    }

    public void setContentModel(List<Particle> particles){
        // The supplied list is held directly, not copied, so later changes to it change this
        // group.
        this.contentModel = particles;
    }

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Ask whether the ModelGroup is "pointless", that is, whether it can be elided from the
     * content model of the containing group. A model group is treated as pointless if its
     * simplified content model is empty.
     * @param container The model group that contains this one
     * @return true if the group is pointless, otherwise false
     */
    public boolean isPointless(ModelGroup container){
        // Forces the simplified content model to be built and cached as a side effect.
        return getSimplifiedContentModel().isEmpty();
    }

    public List<Particle> getParticles(){
        return contentModel;
    }

    public int getContentModelSize() {return contentModel.size();}

    /**
     * Ask whether the particle does not have any child nodes.
     *
     * @return true if there are no particles in the model group
     */
    public boolean isEmpty(){

        return getParticles().isEmpty();
    }


    /**
     * Ask whether any model group nested within this one reports that it contains an all group.
     * @param forValidation true to examine the simplified content model; false to examine
     *                      the content model as written
     * @return true if a nested model group contains an all group
     */
    public boolean containsAll(boolean forValidation) throws UnresolvedReferenceException {
        Iterator<Particle> iter;
        if (forValidation) {
            List<Particle> model = getSimplifiedContentModel();
            iter = model.iterator();
        } else {
            iter = contentModel.iterator();
        }
        while (iter.hasNext()) {
            Particle p = iter.next();

            // Only nested groups are consulted; the concrete compositors are expected to report
            // their own all group, since this base version never returns true for itself.
            if (p instanceof ModelGroupParticle &&
                    ((ModelGroupParticle)p).getGroup().containsAll(forValidation)){
                return true;
            }
        }
        return false;
    }

    /**
     * Return the equivalent content model in which:
     * (a) model groups are "lifted in" if they are pointless at that level
     * (b) all groups nested directly within an all group are merged into it.
     * @return the new content model
     */
    public List<Particle> getSimplifiedContentModel() {
        // Computed once; nested groups are simplified recursively, and each caches its own result.
        if(simplifiedContentModel == null){
            simplifiedContentModel = new ArrayList<>(contentModel.size());
            for (Iterator<Particle> iter = contentModel.iterator(); iter.hasNext();) {
                Particle p = iter.next();
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = ((ModelGroupParticle) p).getGroup();
                    // A pointless group is flattened so that its particles appear directly in this
                    // group.
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else if (this instanceof AllModelGroup && mgd instanceof AllModelGroup){
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
     * Mark "vulnerable" sub-particles that are at risk of not consuming an input element
     * even though more content follows.
     *
     * If all the subparticles are optional or emptiable then all of them are marked as
     * vulnerable. If all but one of the subparticles are optional or emptiable, then that
     * remaining one is marked as vulnerable. Nested model groups are then examined in turn.
     *
     * @param repeatable true if this model group's maxOccurs &gt; 1
     */

    public void markVulnerableSubParticles(boolean repeatable) {

        if (repeatable) {
            // this model group might be repeatable; look for vulnerable particles at risk of not "grabbing" a node

            int numberOfOptionalSubParticles = 0;
            for (Particle p : contentModel) {
                // A particle counts as optional if it may occur zero times or its content can
                // match nothing.
                if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                    numberOfOptionalSubParticles++;
                }
            }
            // Every particle can be skipped, as in sequence (a*, (b|c)?, d*), so any of them may
            // fail to consume an element when the group repeats.
            if (numberOfOptionalSubParticles == contentModel.size()) {
                // we have situations such as sequence (a*, (b|c)?, d*)
                for (Particle p : contentModel) {
                    p.setVulnerable(true);
                }
            } else if (numberOfOptionalSubParticles == contentModel.size() - 1) {
                for (Particle p : contentModel) {
                    if (p.getMinOccurs() != 0 && !p.isEmptiable()) {
                        p.setVulnerable(true);
                        break;
                    }
                }
            }
        }

        // now look in sub-particles

        for (Particle p : contentModel) {
            // Nested groups are always examined, even when this group is not repeatable.
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }


    /**
    * Look for cycles in the content model.
    * @param pathSoFar a stack holding the components being explored
     * @param compiler Schema compiler used for diagnostics
     * @throws SchemaException if a cycle is found
     * @throws UnresolvedReferenceException if a reference cannot be resolved
    */

    public void lookForCycles(Stack pathSoFar, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The push and pop bracket the traversal so the stack reflects the current path only; an
        // exception thrown from a particle leaves this group on the stack.
        pathSoFar.push(this);
        for (Particle p : getParticles()) {
            p.lookForCycles(pathSoFar,compiler);
        }
        pathSoFar.pop();
    }

    /**
     * Validate this declaration. This is done by validating the components of the group itself, and
     * then checking that the same element name does not appear more than once with different types.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle ref = (ModelGroupParticle) p;
                // Group references are resolved lazily here; an unresolved reference stops
                // validation at once with status INCOMPLETE, while other failures give status INVALID.
                ref.tryToResolve(compiler);
                if (ref.isResolved()) {
                    result &= ref.getGroup().validate(compiler);
                } else {
                    String err = "Group " + compiler.getNamePool().getDisplayName(ref.getFingerprint()) + " is referenced, but has not been declared";
                    compiler.error(err, this);
                    setValidationStatus(SchemaComponent.INCOMPLETE);
                    return false;
                }
            } else {
                // The &= keeps checking remaining particles after a failure so that all errors are
                // reported.
                result &= p.validate(compiler);
            }
        }
        if (!result) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // The map is shared across nested groups so duplicate names are detected over the whole
        // flattened content model.
        IntHashMap<ElementDecl> elements = new IntHashMap<>(20);
        result &= checkElements(elements, compiler);
        if (!result) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        return true;
    }

    /**
    * Check that the group contains at most one element declaration with a given name.
    * Called recursively for nested model groups
    */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler)
                throws SchemaException, UnresolvedReferenceException {
        Set<ElementWildcard> wildcards = new HashSet<>();
        for (Particle p : getParticles()) {
            if (p instanceof ModelGroupParticle) {
                // Nested groups add their element declarations to the same map, so a clash between
                // levels is caught.
                boolean b = ((ModelGroupParticle)p).getGroup().checkElements(map, compiler);

                if (!b) {
                    return false;
                }
            } else if (p instanceof ElementWildcard) {
                // remember wildcards for the check against global element declarations below
                wildcards.add((ElementWildcard)p);
            } else if (p instanceof ElementParticle) {
                if (!p.isResolved()) {
                    String err = "Unresolved reference to element " + Err.wrap(compiler.getNamePool().getDisplayName(p.getNameCode()), Err.ELEMENT);
                    compiler.error(err, this);
                    return false;
                }
                ElementDecl e = ((ElementParticle)p).getDeclaration();
                int key = e.getFingerprint();
                ElementDecl prev = map.get(key);
                if (prev==null){
                    map.put(key, e);
                } else {
                    // The same name may appear more than once only when the declared type and the
                    // type alternatives both match.
                    if (!e.getType().equals(prev.getType())) {
                        String err = "Two elements in the content model have the same name " +
                                    Err.wrap(e.getDisplayName(), Err.ELEMENT) + " but different types. " +
                                    "This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                    if (!e.hasSameTypeTable(prev)) {
                        String err = "Two elements in the content model have the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) + " but different type alternatives. " +
                            "This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        // Now check that substitutable elements also satisfy the constraint
        Iterator<ElementDecl> iterM = map.valueIterator();
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (!e.isGlobal()) {
                continue;
            }
            // A global element in the content model implicitly admits its substitution group
            // members, so each member must agree with any local declaration of the same name.
            for (ElementDecl member : e.getSubstitutionGroupMembers()) {
                ElementDecl local = map.get(member.getFingerprint());
                if (local != null) {
                    // Identity comparison: the member itself appearing directly is not a conflict.
                    if (local == member) {
                        // no conflict
                    } else {
                        if (!member.getType().isSameType(local.getType())) {
                            String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                    " appears in the content model both as a local element and also as a member " +
                                    "of the substitution group of element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                    ", and the two element declarations have different types. " +
                                    "This violates the constraint 'Element Declarations Consistent'.";
                            compiler.error(err, this);
                            setValidationStatus(SchemaComponent.INVALID);
                            return false;
                        } else {
                            if (!member.hasSameTypeTable(local)) {
                                String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                        " appears in the content model both as a local element and also as a member " +
                                        "of the substitution group of element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                        ", and the two element declarations have different type alternatives. " +
                                        "This violates the constraint 'Element Declarations Consistent'.";
                                compiler.error(err, this);
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Check for a local element matching a global one via strict or lax wildcard matching (not for XSD 1.0)

        if (!wildcards.isEmpty() && compiler.getConfiguration().getXsdVersion() != 10) {
            iterM = map.valueIterator();
            while (iterM.hasNext()) {
                ElementDecl local = iterM.next();
                if (!local.isGlobal()) {
                    ElementDecl global = compiler.getPreparedSchema().getElementDecl(local.getFingerprint());
                    if (global != null) {
                        for (ElementWildcard wild : wildcards) {
                            Wildcard card = wild.getWildcard();
                            // A skip wildcard never validates the matched element, so it cannot
                            // cause a conflict.
                            if (!card.getProcessContents().equals("skip")) {
                                if (card.matches(global.getFingerprint(), true, getConfiguration(), null)) {
                                    if (!local.hasSameTypeTable(global)) {
                                        String err = "A local element " + Err.wrap(local.getDisplayName(), Err.ELEMENT) +
                                                " appears in the content model that has the same name as a global element " +
                                                "declaration that could match a strict or lax wildcard in the content model. " +
                                                "The table of type alternatives differs between the local element declaration " +
                                                "and the global element declaration, which violates the Element Declarations " +
                                                "Consistent constraint.";
                                        compiler.error(err, this);
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Get the declared type of a given element within this model group
     *
     * @param fingerprint the fingerprint of the element whose type is required
     * @return the type of the element, or null if it doesn't occur
     */

    public SchemaType getElementParticleType(int fingerprint) {
            for (Particle p : getParticles()) {
                SchemaType t = p.getElementParticleType(fingerprint);
                if (t != null) {
                    return t;
                }

            }
        return null;
    }

    /**
     * Get the cardinality of a given element within this model group
     *
     * @param fingerprint the fingerprint of the element whose type is required
     * @return the cardinality of the element within a particle model group.
     * Return the empty cardinality if the element isn't accepted
     * by this model group at all.
     */

    public int getElementParticleCardinality(int fingerprint) {
        int card = StaticProperty.ALLOWS_ZERO;
        // Stops at the first particle giving a non-null type, so earlier particles take
        // precedence.
        for (Particle p : getParticles()) {
            int t = p.getElementParticleCardinality(fingerprint);
            // Particles that do not accept the element are skipped so they do not affect the
            // result.
            if (t != StaticProperty.ALLOWS_ZERO) {
                // In a sequence occurrences add up, e.g. two optional particles give zero to two;
                // in any other compositor only one alternative applies, so the cardinalities are
                // united.
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }

    /**
     * Determine whether there is any user-specified Wildcard within this particle
     * @return true if there is an element wildcard
     */

    public boolean containsElementWildcard() {
        for (Particle p : getParticles()) {
            if (p.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of permitted elements.
     * @param result an IntHashSet, which on exit will contain a set (as integer fingerprints)
     * of those element names that can potentially appear in the content of this model group.
     * @param ignoreWildcards true if wildcards are to be ignored
     * @throws net.sf.saxon.type.SchemaException if the permitted elements cannot be determined
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
            for (Particle p : getParticles()) {
                p.gatherAllPermittedElements(result, ignoreWildcards);
            }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException{
            for (Particle p : getParticles()) {
                p.compile(compiler);
            }
    }

    /**
     * Fix up all references to other named components, and perform all necessary checks
     *
     * @param compiler to be used for error messages
     * @return true if the fixup was successful, false if it failed
     * @throws net.sf.saxon.type.SchemaException if reference cannot be resolved
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Status 0 means not started; setting 2 before processing particles keeps a recursive
        // reference from fixing up this group again.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            for (Particle p : contentModel) {
                p.fixup(compiler);
            }
            lookForCycles(new Stack(), compiler);
        }
        // Reached on every call, so the group is marked done even when fixup was already in
        // progress.
        setFixupStatus(3);
        return true;
    }

    /**
     * Return a Term in the compiled content model of the containing complexType. That is
     * a recursive structure of Particle, ElementParticle and ModelGroup objects used
     * for validation.
     * @return a Term
     */

    public Term getTerm() {
        return this;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String compositor = getCompositorName();
        serializer.startElement(compositor);
        for (Particle p : getParticles()) {
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    /**
     * Get a function item representing this component of the schema
     * @return the function item
     */

    public FunctionItem getComponentAsFunction() {
        Callable callable = new Callable() {
            @Override
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first argument is read, as a property name; unknown names yield an
                // empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Model Group");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(ModelGroup.this);
                } else if (key.equals("compositor")) {
                    return new StringValue(ModelGroup.this.getCompositorName());
                } else if (key.equals("particles")) {
                    List<FunctionItem> particles = new ArrayList<>();
                    for (Particle p : ModelGroup.this.getParticles()) {
                        particles.add(p.getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(particles);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // Declared with arity one, matching the single property-name argument.
        return new CallableFunctionItem(null, 1,
                                        callable,
                                        COMPONENT_FUNCTION_TYPE);

    }
}
