/*
 * Models an xs:all compositor in the schema compiler. addParticle keeps wildcard particles in
 * their own list and counts the rest, and checkElements rejects nesting, duplicate names, shared
 * substitution-group members and overlapping wildcards. validate checks group references and then
 * calls elaborate, which builds the occurrence-bound arrays and the fingerprint-to-counter and
 * fingerprint-to-declaration maps, with wildcard counters first and then element counters. The
 * static allSubsumes tests a derived type against a base xs:all by tallying derived occurrences
 * against those counters. The getters and the restriction check read the arrays and maps, so
 * elaborate must have run before they are used.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.trans.Err;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntArrayMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * A model group whose compositor is xs:all
 */
public class AllModelGroup extends ModelGroup {

    /**
     * minOccurs per counter index: slots 0 to (wildcard count - 1) hold the wildcards, and the
     * following slots hold the element particles in simplified-content-model order.
     */
    private int[] minima;
    /**
     * maxOccurs per counter index, laid out like minima, with -1 meaning unbounded.
     */
    private int[] maxima;
    /**
     * Name code per counter index; wildcard slots stay at -1 because elaborate fills the array
     * with -1 before writing element slots.
     */
    private int[] nameCode;
    /**
     * Counts every non-wildcard particle passed to addParticle, including model-group particles,
     * not the flattened element count.
     */
    private int numberOfElementParticles = 0;
    /**
     * Maps an element fingerprint to its counter index; members of a substitution group share the
     * index of their head element.
     */
    private IntToIntMap counterMap;
    /**
     * Maps an element fingerprint to the declaration used at run time; a substitution-group member
     * maps to its own declaration, not to the head's.
     */
    private IntHashMap<ElementDecl> declarationMap;
    /*@Nullable*/ private List<ElementWildcard> wildcards;

    /**
     * Add one particle to the content model
     *
     * @param particle the particle to be added
     */

    public void addParticle(Particle particle) {
        // The particle joins the inherited content model first, so every particle, wildcard or
        // not, is part of the model.
        super.addParticle(particle);
        // Wildcards are also kept separately, in insertion order; that order fixes the
        // per-wildcard lookups in the overlap check and the minimum check of the restriction test.
        if (particle instanceof ElementWildcard) {
            if (wildcards == null) {
                // The list is created only when the first wildcard arrives, so it stays null for
                // groups without wildcards; getWildcards hides that null from callers.
                wildcards = new ArrayList<ElementWildcard>(4);
            }
            wildcards.add((ElementWildcard) particle);
        } else {
            // Anything that is not a wildcard is counted here, whatever its class.
            numberOfElementParticles++;
        }
    }

    public int getNumberOfElementParticles () {
        return numberOfElementParticles;
    }

    public boolean containsAll (boolean simplified) {
        // Returns true for either value of the argument.
        return true;
    }

    /**
     * Determine whether the model group is emptiable, that is, whether it can match
     * a sequence of child elements with no components.
     *
     * @return true if the model group is emptiable, otherwise false
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        // The group is emptiable only if every particle is; with no particles the loop never runs
        // and the result is true.
        for (Particle p : contentModel) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether this particle can be omitted from a containing model group
     * xs:sequence or xs:choice
     * without changing the effect.
     *
     * @return true if this particle can be omitted consistently with validity.
     */

    public boolean isPointless(ModelGroup container) {
        // Returns false whatever the container, so an xs:all particle is never removed from an
        // enclosing group as redundant.
        return false;
    }

    /**
     * Check that all the element particles within the <xs:all> group are valid.
     * For element names, this means checking for duplicates. For substitution
     * groups, it means checking that no element is implicitly a member of more than one particle.
     * Overlapping wildcards are also reported.
     *
     * @param container   map of the element declarations already found in the containing content model,
     *                    keyed by fingerprint; elements of this group are added to it
     * @param compiler   the schema compiler to be notified of errors
     */
    @Override
    protected boolean checkElements(IntHashMap<ElementDecl> container, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {

        // The map arrives empty when xs:all is the top of a content model, so any entry means an
        // enclosing compositor has already recorded elements.
        if (container.size() > 0) {
            // error--can't appear within another group
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        // The simplified model is used so that elements pulled in from referenced groups are
        // checked together with the direct ones.
        for (Particle p : getSimplifiedContentModel()) {
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle) p;
                int key = ep.getFingerprint();
                ElementDecl prev = container.get(key);
                // The first particle with a fingerprint records its declaration; a second particle
                // with the same fingerprint is a duplicate name and ends the check.
                if (prev == null) {
                    container.put(key, ep.getDeclaration());
                } else {
                    String err = "Two elements with the same name " + Err.wrap(ep.getName(), Err.ELEMENT) +
                            " appear in the content model of <xs:all>. This violates the Unique Particle Attribution constraint.";
                    compiler.error(err, this);
                    return false;
                }
            }
        }
        // Maps each substitution-group member's fingerprint to the head that introduced it; a
        // non-null result from put means a second head also claims that member.
        IntHashMap<ElementDecl> implicitMembers = new IntHashMap<ElementDecl>(20);
        // Because the map was empty on entry, it now holds only this group's elements.
        for (Iterator<ElementDecl> iter = container.valueIterator(); iter.hasNext(); ) {
            ElementDecl e = iter.next();
            // Only global declarations are asked for substitution-group members.
            if (e.isGlobal()) {
                for (ElementDecl member : e.getSubstitutionGroupMembers()) {
                    ElementDecl existing = implicitMembers.put(member.getFingerprint(), e);
                    if (existing != null) {
                        String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                " appears implicitly in the expansion of more than one particle of the xs:all group, " +
                                "because it is a member of the substitution groups of both element " + Err.wrap(existing.getDisplayName(), Err.ELEMENT) +
                                " and element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                ". This violates the Unique Particle Attribution constraint.";
                        compiler.error(err, this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }
        }

        if (wildcards != null) {
            // Each wildcard is compared with every earlier one, so n wildcards give n(n-1)/2
            // comparisons, for example 3 comparisons for 3 wildcards.
            for (int i = 0; i < wildcards.size(); i++) {
                for (int j = 0; j < i; j++) {
                    if (wildcards.get(j).getWildcard().overlaps(wildcards.get(i).getWildcard())) {
                        String err = "The <xs:all> content model contains two <xs:any> wildcards that overlap each other " +
                                "(there are elements that could match either wildcard). This violates the Unique Particle Attribution Constraint.";
                        compiler.error(err,  this);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public String getCompositorName() {
        return "all";
    }

    /**
     * Get a simplified version of the content model of the particle. In the simplified version,
     * particles that refer to nested model groups are replaced by the simplified contents of those groups.
     */

    public List<Particle> getSimplifiedContentModel() {
        // The flattened list is cached in the inherited field, so it is built on the first call
        // only.
        if (simplifiedContentModel == null) {
            List<Particle> original = super.getSimplifiedContentModel();
            List<Particle> flat = new ArrayList<Particle>();
            for (Particle p : original) {
                // A nested group particle is replaced by its target's own simplified particles;
                // the group particle's own occurrence bounds are not carried over, which validate
                // makes acceptable by requiring them to be exactly 1.
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mg = (ModelGroup) p.getTarget();
                    for (Particle q : mg.getSimplifiedContentModel()) {
                        flat.add(q);
                    }
                } else {
                    flat.add(p);
                }
            }
            simplifiedContentModel = flat;
        }
        return simplifiedContentModel;
    }

    /**
     * Validate the particle this terminalStructure contains
     *
     * @param compiler            the schema validator
     * @return true if all particles validate correctly; false otherwise
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Inherited validation runs first, and any failure there stops before group references are
        // examined.
        if (!super.validate(compiler)) {
            return false;
        }
        for (Particle structure : getParticles()) {
            if (structure instanceof ModelGroupParticle) {
                ModelGroupParticle ref = (ModelGroupParticle) structure;
                // Only resolved references are checked here; an unresolved reference is passed
                // over without error.
                if (ref.isResolved()) {
                    boolean ok = false;
                    // A group reference is accepted only when the reference itself is 1..1 and the
                    // named group holds exactly one particle that is an xs:all group, also 1..1.
                    if (ref.getMinOccurs() == 1 && ref.getMaxOccurs() == 1) {
                        ModelGroupDefinition def = (ModelGroupDefinition) ref.getGroup();
                        List<Particle> groupContents = def.getParticles();
                        if (groupContents.size() == 1 && groupContents.get(0) instanceof ModelGroupParticle) {
                            ModelGroupParticle mgp = (ModelGroupParticle) groupContents.get(0);
                            if (mgp.getMinOccurs() == 1 && mgp.getMaxOccurs() == 1
                                    && mgp.getTarget() instanceof AllModelGroup) {
                                ok = true;
                            }
                        }
                    }

                    if (!ok) {
                        String err = "Group " + compiler.getNamePool().getDisplayName(ref.getFingerprint()) +
                                " is referenced in an xs:all group, so it must itself contain an xs:all group with minOccurs = maxOccurs = 1";
                        compiler.error(err, ref);
                        setValidationStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            } else {
                // Element and wildcard particles validate themselves, and the first failure stops
                // the loop.
                if (!structure.validate(compiler)) {
                    return false;
                }
            }
        }
        // elaborate is reached only after every particle has passed, so the run-time arrays and
        // maps are built only for a valid group.
        elaborate(compiler);
        return true;
    }

    /**
     * Prepare data structures for use at run-time. In particular, for a model group with
     * an xs:all compositor, create maps from element fingerprints (including substitution group
     * members) to occurrence counters and to element declarations.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found
     */
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // All arrays are sized to the flattened list; for example 2 wildcards and 3 elements give
        // 5 slots, wildcards at 0 and 1 and elements at 2 to 4.
        List<Particle> particles = getSimplifiedContentModel();
        int len = particles.size();
        minima = new int[len];
        maxima = new int[len];
        nameCode = new int[len];
        Arrays.fill(nameCode, -1);
        // Fewer than 8 particles use the array-backed map and larger groups use the hash map; both
        // get a capacity of one more than the particle count.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size() + 1);
        } else {
            counterMap = new IntToIntHashMap(particles.size() + 1);
        }
        declarationMap = new IntHashMap<ElementDecl>(particles.size() + 1);
        // wildcard counters come first, followed by the element counters
        int w = 0;
        // Element counters start immediately after the block of wildcard slots, whose size is the
        // number of wildcards added to this group.
        int e = (wildcards == null ? 0 : wildcards.size());
        for (Particle particle : particles) {
            if (particle instanceof ElementParticle) {
                minima[e] = particle.getMinOccurs();
                maxima[e] = particle.getMaxOccurs();
                int key = particle.getFingerprint();
                nameCode[e] = particle.getNameCode();

                // The head element's own fingerprint maps to its counter slot.
                counterMap.put(key, e);
                ElementDecl decl = ((ElementParticle) particle).getDeclaration();
                declarationMap.put(key, decl);
                // Every substitution-group member is mapped to the same counter e, so an
                // occurrence of a member counts against the head's bounds; for head A at slot 2
                // with members B and C, the map becomes A, B and C all to 2.
                Set group = decl.getSubstitutionGroupMembers();
                for (Object member : group) {
                    ElementDecl substituteDecl = (ElementDecl) member;
                    int fp = substituteDecl.getFingerprint();
                    counterMap.put(fp, e);
                    declarationMap.put(fp, substituteDecl);
                }
                e++;
            } else {
                // Wildcards take slots 0, 1 and so on in the order they occur in the flattened
                // list.
                minima[w] = particle.getMinOccurs();
                maxima[w] = particle.getMaxOccurs();
                w++;
            }
        }
    }

    public int[] getMaxima() {
        // Returns the array field itself, which is null until elaborate has run.
        return maxima;
    }

    public int[] getMinima() {
        return minima;
    }

    public int[] getNameCodes() {
        // Element slots hold name codes and wildcard slots hold -1.
        return nameCode;
    }

    public IntToIntMap getCounterMap() {
        // Null until elaborate has run; lookups for fingerprints not in the group return the map's
        // default value.
        return counterMap;
    }

    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    /*@NotNull*/
    public List<ElementWildcard> getWildcards() {
        if (wildcards == null) {
            // An empty list is returned instead of null so callers can iterate without a null
            // check.
            return Collections.emptyList();
        } else {
            return wildcards;
        }
    }


    /**
     * Check whether a type is a valid restriction of a base type whose content model uses xs:all.
     *
     * @param base The base type to be tested against
     * @return null if validation succeeded, otherwise a message indicating the error
     */
    protected static String allSubsumes(UserComplexType base, ComplexType sub, SchemaCompiler compiler) throws SchemaException {
        // The base type's xs:all compositor particle, whose group supplies the counters used in
        // the comparison.
        ModelGroupParticle all = base.getAllCompositor();
        Particle subp;
        // Only a user-defined complex type can be tested here; any other derived type is reported
        // as an invalid restriction at once.
        if (sub instanceof UserComplexType) {
            subp = ((UserComplexType)sub).makeExtendedParticle(compiler);
        } else {
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
        return subsumesParticle(all, subp, compiler);
    }

    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler) {
        // Single-particle 1..1 wrappers are peeled off repeatedly, so a 1..1 sequence holding only
        // a 1..1 xs:all is compared as that xs:all's content.
        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs() == 1 &&
                subp.getMaxOccurs() == 1 &&
                ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().size() == 1) {
            subp = ((ModelGroupParticle) subp).getGroup().getSimplifiedContentModel().get(0);
        }
        if (subp instanceof ElementParticle || subp instanceof ElementWildcard) {
            // A lone element or wildcard is wrapped in a new sequence so that it goes through the
            // same counter-based comparison as a group.
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup) all.getGroup()).subsumesAllOrSequence(group, compiler);

        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle) subp).getGroup();
            // The derived group may not require fewer occurrences of the whole group than the base
            // xs:all does.
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() +
                        ") than the base type (" + all.getMinOccurs() + ")";
            }
            // A base maxOccurs of -1 (unbounded) or 0 skips this test; otherwise an unbounded
            // derived group, or a larger finite one, is rejected, for example base max 1 against
            // derived max 2.
            if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs())) {
                return "The derived type has a greater maxOccurs (" + subp.getMaxOccurs() +
                        ") than the base type (" + all.getMaxOccurs() + ")";
            }
            if (subg instanceof AllModelGroup ||
                            subg instanceof SequenceModelGroup ||
                            subg instanceof ModelGroupDefinition) {
                return ((AllModelGroup) all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                // Each branch of a derived choice is checked recursively against the whole base,
                // and the message names the first failing branch by its 1-based position.
                ChoiceModelGroup choice = (ChoiceModelGroup) subg;
                // Each branch of the choice must itself be a valid restriction of the base type

                int branchNr = 1;
                for (Particle branch : choice.getParticles()) {
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        return (branchNr == 1 ? "The first branch" : "Branch " + branchNr) +
                            " of the choice is not a valid restriction of the content model of the base type. " + result;
                    }
                    branchNr++;
                }
                return null;
            } else {
                // Model groups other than xs:all, xs:sequence, group definitions and xs:choice are
                // not expected here.
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }


    /**
     * Check whether a type derived from sub is a valid restriction of the xs:all type defined by this model group
     * @param subg  the compositor of the derived type defined in the derived particle. The derived
     * compositor must be either an AllModelGroup or SequenceModelGroup.
     * @return null if the derivation is valid, otherwise a message indicating the error
     */

    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler compiler) {

        // This method reads minima, maxima and counterMap, so elaborate must already have run on
        // this base group.
        List<Particle> baseParticles = getSimplifiedContentModel();
        IntHashMap<ElementParticle> baseElements = new IntHashMap<ElementParticle>(baseParticles.size());
        int[] minCounters = new int[getMinima().length];
        int[] maxCounters = new int[getMaxima().length];
        // Indexed by counter slot, so a derived element, or a substitution-group member, can be
        // led straight to the base element particle that governs it.
        ElementParticle[] baseParticleArray = new ElementParticle[getMinima().length];
        for (Particle p : baseParticles) {
            if (p instanceof ElementParticle) {
                int fp = p.getFingerprint();
                baseElements.put(fp, (ElementParticle) p);
                baseParticleArray[counterMap.get(fp)] = (ElementParticle) p;
            }
        }

        List<Particle> derivedParticles = subg.getSimplifiedContentModel();
        // Nested groups in the derived model are flattened with their occurrence bounds multiplied
        // into the particles, so only elements and wildcards remain.
        derivedParticles = flattenParticleList(derivedParticles, 1, 1);


        for (int i = 0; i < derivedParticles.size(); i++) {
            if (derivedParticles.get(i) instanceof ElementParticle) {
                ElementParticle derivedElement = (ElementParticle) derivedParticles.get(i);
                int derivedfp = derivedElement.getFingerprint();
                int counterIndex = counterMap.get(derivedfp);

                // The map's default value means the fingerprint is neither a base element nor a
                // member of one of their substitution groups.
                if (counterIndex == counterMap.getDefaultValue()) {
                    String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                    return "The derived type allows element " + Err.wrap(clarkName, Err.ELEMENT) + " but the base type does not";
                }
                // Minimums accumulate per counter, because several derived particles can fall on
                // the same base slot through substitution groups.
                minCounters[counterIndex] += derivedElement.getMinOccurs();
                // An unbounded derived element is accepted only when the base slot is unbounded
                // too.
                if (derivedElement.getMaxOccurs() == -1) {
                    if (getMaxima()[counterIndex] != -1) {
                        String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                        return "The derived type allows unlimited occurrences of element " + Err.wrap(clarkName, Err.ELEMENT) +
                                " but the base type does not";
                    }
                } else {
                    // Maximums also accumulate per slot; for a base max of 3 with derived members
                    // B and C of head A each at max 2, the total 4 exceeds 3 and is rejected.
                    maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                    int baseMax = getMaxima()[counterIndex];
                    if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                        String clarkName = compiler.getNamePool().getDisplayName(derivedfp);
                        return "The derived type allows more occurrences (" + maxCounters[counterIndex] +
                                ") of element " + Err.wrap(clarkName, Err.ELEMENT) + " than the base type allows (" + baseMax + ")";
                    }
                }

                // The counter index locates the base particle matching this derived element,
                // including where the derived element is a member of a substitution group

                ElementParticle baseParticle = baseParticleArray[counterIndex];

                ElementDecl baseElement = baseParticle.getDeclaration();

                // The declarations are compared by UserComplexType.elementParticleMatches, and its
                // message, if any, is returned as this method's result.
                String err = UserComplexType.elementParticleMatches(baseElement, derivedElement.getDeclaration(), compiler);
                if (err != null) {
                    return err;
                }

                // The derived element declaration's type must be validly derived from the base type

                try {
                    // The derived type must derive from the base element's type, subject to the
                    // base type's block setting; the exception is turned into a message rather
                    // than passed on.
                    derivedElement.getDeclaration().getType().checkTypeDerivationIsOK(
                            baseElement.getType(),
                            baseElement.getType().getBlock());
                } catch (SchemaException ex) {
                    String clarkName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                    return "The type of element " + Err.wrap(clarkName, Err.ELEMENT) + " in the derived type is not " +
                        "validly derived from the type of the corresponding element in the base type";
                }

            } else if (derivedParticles.get(i) instanceof ElementWildcard) {
                ElementWildcard wp = (ElementWildcard) derivedParticles.get(i);
                Wildcard w = wp.getWildcard();
                // The index counts base wildcards in flattened order, which matches the slots
                // elaborate gave them, so each base wildcard's counters are found this way.
                int counterIndex = 0;
                // union collects every base wildcard that overlaps the derived one, and unionMax
                // sums their maxOccurs, with -1 meaning unbounded.
                Wildcard union = null;
                int unionMax = 0;
                for (Particle baseParticle : baseParticles) {
                    if (baseParticle instanceof ElementWildcard) {
                        ElementWildcard vp = (ElementWildcard) baseParticle;
                        Wildcard v = vp.getWildcard();
                        if (v.overlaps(w)) {
                            if (union == null) {
                                union = v;
                            } else {
                                union = Wildcard.makeUnion(union, v, compiler.getNamePool());
                            }
                            if (union.isInexpressible()) {
                                return "The union of the wildcards in the base type that match a wildcard in the derived type is inexpressible";
                            }
                            // For overlapping base wildcards with max 2 and 3, unionMax becomes 5;
                            // if either is unbounded it becomes -1 and stays there.
                            if (vp.getMaxOccurs() == -1 || unionMax == -1) {
                                unionMax = -1;
                            } else {
                                unionMax += vp.getMaxOccurs();
                            }

                            // A bounded derived wildcard adds its maximum to every base wildcard
                            // it overlaps, and each total is checked against that wildcard's own
                            // maximum.
                            if (wp.getMaxOccurs() != -1) {
                                maxCounters[counterIndex] += wp.getMaxOccurs();
                                int baseMax = vp.getMaxOccurs();
                                if (baseMax != -1 && maxCounters[counterIndex] > baseMax) {
                                    return "The derived type allows more occurrences (" + maxCounters[counterIndex] + ") of a wildcard " +
                                            "than the base type allows (" + baseMax + ")";
                                }
                            }
                            // A positive comparison means the base wildcard's processContents is
                            // stricter than the derived one.
                            if (v.compareStrength(w) > 0) {
                                return "A wildcard in the derived type has a less strict processContents than the corresponding wildcard in the base type";
                            }
                        }
                        // The derived minimum is credited only to base wildcards that fully
                        // contain the derived wildcard.
                        if (w.isSubset(v, getConfiguration().getNamePool())) {
                            // the derived wildcard is counted against the min occurs of this base wildcard
                            minCounters[counterIndex] += wp.getMinOccurs();
                        }
                        counterIndex++;
                    } else if (baseParticle instanceof ElementParticle) {
                        ElementParticle ep = (ElementParticle) baseParticle;
                        // When the derived wildcard can match a base element's name and no derived
                        // element particle has that name, the base element must be of type
                        // anyType, since wildcard content is not constrained.
                        if (wp.getWildcard().matches(ep.getFingerprint(), true, getConfiguration(), null)) {
                            boolean found = false;
                            for (Particle derivedParticle : derivedParticles) {
                                if (derivedParticle instanceof ElementParticle) {
                                    if (derivedParticle.getFingerprint() == ep.getFingerprint()) {
                                        found = true;
                                    }
                                }
                            }
                            if (!found) {
                                if (ep.getDeclaration().getType() != AnyType.getInstance()) {
                                    return "The derived type contains a wildcard which matches elements named " + Err.wrap(ep.getDisplayName(), Err.ELEMENT) +
                                            " but which allows element content that the element particle for " + Err.wrap(ep.getDisplayName(), Err.ELEMENT) +
                                            " in the base type does not allow";
                                }
                            }
                        }
                    }
                }

                // A unionMax of 0 means no base wildcard overlapped the derived one; a finite
                // union limit rejects an unbounded or larger derived maximum.
                if (unionMax != -1) {
                    if (unionMax == 0) {
                        return "A wildcard in the derived type allows elements that are not permitted by the base type";
                    } else if (wp.getMaxOccurs() == -1) {
                        return "A wildcard in the derived type allows unlimited occurrences, but the base type imposes a limit";
                    } else if (wp.getMaxOccurs() > unionMax) {
                        return "A wildcard in the derived type allows more occurrences (" + wp.getMaxOccurs() + ") than the maximum allowed by the base type (" + unionMax + ")";
                    }

                }
                // Reaching this test means some base wildcard overlapped, so union is not null
                // here.
                if (!w.isSubset(union, compiler.getNamePool())) {
                    // the derived wildcard must be subsumed by the union of the overlapping base wildcards
                    return "A wildcard in the derived type allows elements that do not match any wildcard in the base type";
                }
            } else {
                return "?A type derived by restriction from <xs:all> must only contain element particles and wildcard particles in its content model";
            }
        }


        //  Check that the derived type allows the minimum number of occurrences required by the base type

        for (int i = 0; i < baseParticles.size(); i++) {
            // Every base element's minimum must be met by the summed derived minimums for its
            // slot.
            Particle p = baseParticles.get(i);
            if (p instanceof ElementParticle) {
                int counterIndex = counterMap.get(p.getFingerprint());
                // For a base element with minOccurs 1 and no derived particle on its slot, both
                // counters are 0 and the message says it is not permitted in the derived type.
                if (minCounters[counterIndex] < p.getMinOccurs()) {
                    String clarkName = compiler.getNamePool().getDisplayName(p.getFingerprint());
                    // Three different error messages are possible: the element is not permitted at all,
                    // it is not mandatory, or it has too few occurrences.
                    if (minCounters[counterIndex] == 0) {
                        if (maxCounters[counterIndex] == 0) {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " is mandatory in the base type, but is not permitted in the derived type";
                        } else {
                            return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " is mandatory in the base type, but is not mandatory in the derived type";
                        }
                    } else {
                        return "Element " + Err.wrap(clarkName, Err.ELEMENT) + " allows a smaller number of occurrences (" + minCounters[counterIndex] +
                                ") in the derived type than the minimum required by the base type (" + p.getMinOccurs() + ")";
                    }
                }

            }
        }
        // Check that the derived type allows at least the minimum number of occurrences required by each wildcard in the base type

        if (wildcards != null) {
            // The first wildcards.size() counter slots belong to the base wildcards, so slot i is
            // checked against wildcard i.
            for (int i = 0; i < wildcards.size(); i++) {
                if (minCounters[i] < wildcards.get(i).getMinOccurs()) {
                    if (minCounters[i] == 0) {
                        return "A wildcard is mandatory in the base type, but is not permitted in the derived type";
                    } else {
                        return "A wildcard in the base type allows a smaller number of occurrences (" + minCounters[i] +
                                ") in the derived type than the minimum required by the base type (" + wildcards.get(i).getMinOccurs() + ")";
                    }
                }
            }
        }

        // A null result means every derived particle fits the base and every base minimum is met.
        return null;
    }

    /**
     * Flattens nested model groups into a single list of element and wildcard particles,
     * multiplying min and max into each particle's bounds, with -1 for unbounded.
     */
    private List<Particle> flattenParticleList(List<Particle> particles, int min, int max) {
        // quick check to see if the list is already flat
        if (min == 1 && max == 1) {
            boolean alreadyFlat = true;
            for (Particle p : particles) {
                if (p instanceof ModelGroupParticle) {
                    alreadyFlat = false;
                    break;
                }
            }
            if (alreadyFlat) {
                return particles;
            }
        }

        // if not, build a flattened list
        List<Particle> result = new ArrayList<Particle>();
        for (Particle p : particles) {
            if (p instanceof ModelGroupParticle) {
                ModelGroup group = (ModelGroup) p.getTarget();
                // The inner multiplier is the product of the outer one and the group particle's
                // bounds; a choice resets the minimum to 0 because any one branch may be left out.
                int newMin = min * p.getMinOccurs();
                if (group instanceof ChoiceModelGroup) {
                    newMin = 0;
                }
                int newMax;
                // Unboundedness at either level makes the inner maximum unbounded.
                if (max == -1 || p.getMaxOccurs() == -1) {
                    newMax = -1;
                } else {
                    // For example an outer max of 2 and a group max of 3 give an inner max of 6.
                    newMax = max * p.getMaxOccurs();
                }
                List<Particle> mapped = flattenParticleList(group.getSimplifiedContentModel(), newMin, newMax);
                result.addAll(mapped);
            } else {
                // At multiplier 1..1 the original particle is kept; otherwise a copy gets the
                // scaled bounds, so an element 1..2 inside a 0..3 sequence becomes a 0..6 copy and
                // the schema's own particle keeps its bounds.
                if (min == 1 && max == 1) {
                    result.add(p);
                } else if (p instanceof ElementParticle) {
                    ElementParticle elementCopy = ((ElementParticle) p).copy();
                    elementCopy.setMinOccurs(p.getMinOccurs() * min);
                    elementCopy.setMaxOccurs((max == -1 || p.getMaxOccurs() == -1) ? -1 : p.getMaxOccurs() * max);
                    result.add(elementCopy);
                } else if (p instanceof ElementWildcard) {
                    ElementWildcard wildcardCopy = ((ElementWildcard) p).copy();
                    wildcardCopy.setMinOccurs(p.getMinOccurs() * min);
                    wildcardCopy.setMaxOccurs((max == -1 || p.getMaxOccurs() == -1) ? -1 : p.getMaxOccurs() * max);
                    result.add(wildcardCopy);
                }
            }
        }
        return result;
    }


}
