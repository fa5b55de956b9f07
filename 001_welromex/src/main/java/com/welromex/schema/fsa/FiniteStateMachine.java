package com.welromex.schema.fsa;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SequenceModelGroup;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntRangeSet;
import net.sf.saxon.z.IntSet;

/**
* Represents a Finite State Machine, a kind of automaton used in XML Schema
* validation to validate element content against a model. The implementation here
* can be used equally for deterministic and nondeterministic automata (DFAs and NFAs).
* The FSA library here is specialized to support XML Schema particles: operations
* such as the union and intersection of FSAs are not implemented here.
* <p>An FSA consists of the following:</p>
* <ul>
* <li>A set of States, which are instances of the class {@link AutomatonState}. This
* class has two subclasses, {@link NonDeterminizedState} and {@link DeterminizedState},
* which are used to implement NFAs and DFAs respectively.</li>
* <li>An initial state.</li>
* <li>A set of final states (Each <code>AutomatonState</code> instance contains
* a field indicating whether it is final).</li>
* <li>An alphabet. This is implicitly defined by the set of transitions that have
* been set up: think of each transition as an edge.</li>
* </ul> <p>This FSA implementation stores the terms of the Alphabet of the automaton
* at the level of the <code>FiniteStateMachine</code> (all states of the same machine
* are deemed to have the same Alphabet: since the actual Alphabet is not known until the
* finite state machine states have been constructed, the alphabet must be allocated or
* computed afterwards).</p>
*/

public class FiniteStateMachine implements Serializable {

    /**
     * statesUsed is the number of states currently allocated.
     */

    private int statesUsed = 0;

    /**
     * The initial state of the automaton
     */

    private AutomatonState initialState;

    /**
     * states contains all the states currently allocated. Each instance of state
     * occupies one slot in the array, in sequence. The index position in the array
     * (equivalently, the value of <code>state.stateNumber</code>) provides a key to the
     * state. The capacity is allocated dynamically, and may temporarily exceed <code>statesUsed</code>.
     */

    private AutomatonState[] states = new AutomatonState[20];

    /**
     * The Alphabet to be used for this FSA
     */

    private Set<TermParticlePair> alphabet = new HashSet<TermParticlePair>(20);

    /**
     * A wildcard to be used for content for which no transitions are defined.
     */

    private Wildcard openContentWildcard = null;

    /**
     * The complex type being defined using this FSA
     */

    private UserComplexType complexType;

    private boolean openContentInterleaved = false;

    /**
     * Create a FiniteStateMachine with a given initial state
     *
     * @param type the complex type being defined
     * @param determinized  true if this is going to be a determinized (DFA) finite state automaton
     */

     public FiniteStateMachine(UserComplexType type, boolean determinized) {
         complexType = type;
         if (determinized) {
             initialState = new DeterminizedState(this);
         } else {
             initialState = new NonDeterminizedState(this);
         }
     }

    /**
    * Allocate a state number for a new State, and register it in the State table
     * @param state The newly-allocated state
    */

    public void allocateStateNumber(AutomatonState state) {
        // Grows by doubling once every slot holds a state; the initial capacity is 20 and the
        // growth step is statesUsed*2 (for example 20 -> 40 -> 80), so statesUsed is always at
        // least 20 whenever this branch runs and the new array is never smaller than the old one.
        if (statesUsed > states.length-1) {
            AutomatonState newStates[] = new AutomatonState[statesUsed*2];
            System.arraycopy(states, 0, newStates, 0, statesUsed);
            states = newStates;
        }
        states[statesUsed] = state;
        // The state number is the state's index in the states array, so
        // getState(state.stateNumber) returns the state itself; numbers are dense, start at 0 and
        // are never reused.
        state.stateNumber = (statesUsed++);
    }

    /**
     * Get the number of states in the FiniteStateMachine
     * @return the number of states allocated so far
     */

    public int getNumberOfStates() {
        return statesUsed;
    }

    /**
    * Get the initial state of the FSA
    */

    public AutomatonState getInitialState() {
        return initialState;
    }

    /**
    * Set the initial state of the FSA
    * @param initialState the new initial state
    */

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
    * Get a state of the FSA identified by a state number
    * @param number The state number
    * @return the corresponding state
    */

    public AutomatonState getState(int number) {
        return states[number];
    }


    /**
    * Specify the wildcard to be used for content for which no transitions are defined
     * @param wildcard the wildcard to be used
     * @param interleaved true if the open content is interleavable
    */

    public void setOpenContentWildcard(Wildcard wildcard, boolean interleaved) {
        openContentWildcard = wildcard;
        openContentInterleaved = interleaved;
    }

    /**
    * Create an automaton for a particle (always as an NFA; it might later be determinized).
     *
    * @param compiler    The schema compiler
    * @param particle    The particle from which the FSA is to be constructed
    * @param endState   The state that is to be taken as the end state
     * @param subjectType The complex type that owns the particle being compiled
     *
     * @param machine The finite state machine to which added states and transitions are to be added
     *
    * @return    A particle FSA, as an NFA, which has the given end state which is required not to be
     * final.
    */

    public static NonDeterminizedState compileParticle(SchemaCompiler compiler,
                                                       Particle particle,
                                                       NonDeterminizedState endState,
                                                       UserComplexType subjectType,
                                                       FiniteStateMachine machine)
                throws SchemaException, UnresolvedReferenceException {

        NonDeterminizedState n = endState;
        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();

        // check whether a counting state is appropriate (with or without maxOccurs=unbounded)

        if ((particle.getTerm() instanceof ElementDecl || particle.getTerm() instanceof Wildcard) &&
                (min>1 || max>1) &&
                (min==max || !particle.isVulnerable())) {
            NonDeterminizedState t = new NonDeterminizedState(machine);
            compileCountingTerm(particle, t, min, max, subjectType, compiler, machine);
            // With a fixed count the counting state may be left only through the max-occurs
            // transition, and it inherits the end state's finality; the synthetic MaxOccursTerm
            // pair is added to the alphabet so that determinization also follows that transition.
            if (min == max) {
               Edge leavingEdge = new Edge();
               leavingEdge.setTerm(Edge.MaxOccursTerm.getInstance());
               leavingEdge.setTargetState(n);
               t.setMaxTransition(leavingEdge);
               t.setFinalState(n.isFinalState());
               machine.alphabet.add(new TermParticlePair(Edge.MaxOccursTerm.getInstance(), Edge.MAX_OCCURS_PARTICLE));
            } else {
                // With a range of counts the counting state may drop straight to the end state by
                // a lambda transition; the limits set on the state govern how many times its
                // self-loop may be taken.
                t.addLambdaTransition(n);
            }
            NonDeterminizedState start = compileTerm(compiler, particle, t, subjectType, machine);
            // minOccurs=0 lets the whole particle be skipped, so the entry state gets a direct
            // lambda path to the end state.
            if (min == 0) {
                start.addLambdaTransition(n);
            }
            return start;
        }

        // Counts above the compiler's limits are clamped so that the unrolled NFA stays bounded:
        // limits[0] caps minOccurs and limits[1] caps maxOccurs, and a maxOccurs above the cap
        // becomes unbounded (-1) with a warning.
        int[] limits = compiler.getOccurrenceLimits();

        if (max > limits[1]) {
            compiler.warning("maxOccurs value of " + max + " treated as unbounded", subjectType);
            max = -1;
        }
        if (min > limits[0]) {
            compiler.warning("minOccurs value of " + min + " treated as " + limits[0], subjectType);
            min = limits[0];
        }

        // For unbounded maxOccurs the term is compiled once with t as its end; t lambdas back to
        // the term's start b and b lambdas to n, so the term can be taken zero or more times. n
        // then moves to b so that the min copies below are chained in front of this loop.
        if (max == -1) {

            // build a loop that accepts the term any number of times; the min occurrences are added in front of it below

            NonDeterminizedState t = new NonDeterminizedState(machine);
            NonDeterminizedState b = compileTerm(compiler, particle, t, subjectType, machine);
            b.addLambdaTransition(n);
            t.addLambdaTransition(b);
            n = b;
        } else if (particle.getTerm() instanceof AllModelGroup) {
            // construct FSA only for min occurrences The particle can only be the final item in
            // a sequence, so any subsequent particle will be compiled to recognize all possible subsequent
            // transitions, so we don't need to add transitions here.
        } else {
            // Each optional occurrence (max-min of them) is compiled in front of the previous one
            // and given a lambda to endState, so accepting can stop after any number of them; for
            // example min=1, max=3 builds two optional copies and then one mandatory copy.
            for (int i=0; i<(max-min); i++) {
                NonDeterminizedState b = compileTerm(compiler, particle, n, subjectType, machine);
                b.addLambdaTransition(endState);
                n = b;
            }
        }
        // The mandatory copies are built last, so they sit at the front of the chain and must all
        // be matched before any optional copy or the unbounded loop is reached.
        for (int i=0; i<min; i++) {
            n = compileTerm(compiler, particle, n, subjectType, machine);
        }

        return n;
    }

    /**
    * Create an automaton for a term, output as an NFA
    * @param compiler    The schema compiler
    * @param particle    The particle whose Term is to be added to the automaton
    * @param endState    The end state of the resulting automaton
     * @param subjectType the complex type that owns the particle being compiled
     * @param machine     the finite state machine being compiled
     * @return   A particle automaton, as an NFA, which has the term at the given start state and the
    * given end state which is not final
    */

    private static NonDeterminizedState compileTerm( SchemaCompiler compiler,
                                          Particle particle,
                                          NonDeterminizedState endState,
                                          UserComplexType subjectType,
                                          FiniteStateMachine machine)
                throws SchemaException, UnresolvedReferenceException {
        Term term = particle.getTerm();

        if (term instanceof Wildcard) {

            // Every term/particle pair that labels an edge is added to the machine's alphabet,
            // because determinize only explores transitions for pairs found there.
            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);
            b.addWildcardTransition(compiler, edge);
            return b;

        } else if (term instanceof ElementDecl) {

            machine.alphabet.add(new TermParticlePair(term, particle));
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setParticle(particle);
            edge.setTargetState(endState);
            b.addSpecificTransition(edge, compiler);
            int fp = ((ElementDecl)term).getFingerprint();
            // Each member of the substitution group gets its own edge to the same end state,
            // labelled with the original particle; the member with the head's fingerprint is
            // skipped because the head's edge already covers it. Every member, the head included,
            // is told that subjectType uses it.
            for (ElementDecl elem: ((ElementDecl)term).getSubstitutionGroup()) {
                if (elem.getFingerprint() != fp) {
                    edge = new Edge();
                    edge.setTerm(elem);
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge.setParticle(particle);
                    edge.setTargetState(endState);
                    b.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
            return b;

        } else if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {

            // Choice and all groups both compile as alternatives: one lambda from a fresh start
            // state to each member particle, all sharing endState. An all group therefore accepts
            // one member per pass, with its occurrences handled by compileParticle.
            NonDeterminizedState b = new NonDeterminizedState(machine);
            for (Particle p : ((ModelGroup) term).getParticles()) {
                NonDeterminizedState c = compileParticle(compiler, p, endState, subjectType, machine);
                b.addLambdaTransition(c);
            }
            return b;

        } else if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {

            NonDeterminizedState n = endState;
            // this implementation does the composition pairwise right to left

            List<Particle> reversedParticles = new ArrayList<Particle>(10);
            // The particles are compiled last to first because each one needs the start state of
            // its successor as its end state; inserting at index 0 reverses the list.
            for (Particle p : ((ModelGroup)term).getParticles()) {
                reversedParticles.add(0, p);
            }
            for (Particle p : reversedParticles) {
                n = compileParticle(compiler, p, n, subjectType, machine);
            }
            return n;
        } else {
             // can't happen
             throw new IllegalStateException("Unknown type of term " + term.getClass());
        }
    }

    /**
     * Set up the counting state for a given particle within a given complex type. This is done
     * when the particle is a particle to which the FSA state handles minOccurs and maxOccurs itself,
     * without needing repeated elements or particles in the FSA.
     * @param particle the particle that has a simple Element or Wildcard as its particle
     * @param countingState the counting state on which the transitions will be set up
     * @param min the minOccurs of the particle
     * @param max the maxOccurs of the particle
     * @param subjectType the type containing the particle
     * @param compiler the schema compiler
     * @param machine the finite state machine being compiled
     * @throws net.sf.saxon.type.SchemaException
     *  if an error occurs calling substitutionGroup members
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *  if the element particle is a forwards reference
     */

    private static void compileCountingTerm( Particle particle,
                                        NonDeterminizedState countingState,
                                        int min, int max,
                                          UserComplexType subjectType,
                                          SchemaCompiler compiler,
                                          FiniteStateMachine machine)
                throws SchemaException, UnresolvedReferenceException {
        Term term = particle.getTerm();
        machine.alphabet.add(new TermParticlePair(term, particle));
        Edge edge = new Edge();
        edge.setTerm(term);
        edge.setParticle(particle);
        edge.setTargetState(countingState);
        // The limits must be on the counting state before its transitions are added; the edge
        // loops back to the counting state itself, so each match increments the count rather than
        // moving on.
        countingState.setLimits(min, max);
        if (term instanceof ElementDecl) {
            countingState.addSpecificTransition(edge, compiler);
            int fp = ((ElementDecl)term).getFingerprint();
            for (ElementDecl elem: ((ElementDecl)term).getSubstitutionGroup()) {
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(new TermParticlePair(elem, particle));
                    edge = new Edge();
                    edge.setParticle(particle);
                    edge.setTerm(elem);
                    edge.setTargetState(countingState);
                    countingState.addSpecificTransition(edge, compiler);
                }
                elem.registerComplexTypeUsingThisElement(subjectType);
            }
        } else {
            countingState.addWildcardTransition(compiler, edge);
        }
    }

    /**
    * Display details of the automaton for diagnostic purposes
     * @param err The PrintStream to which the information is to be written
    */

    public void display(PrintStream err) {
        err.println("Initial state: " + initialState.stateNumber);
        for (int i=statesUsed-1; i>=0; i--) {
            states[i].displayState(err);
        }
    }

    /**
     * Find whether one finite state machine subsumes another. A subsumes B if all sequences accepted by B
     * are also accepted by A
     * @param base the machine that subsumes the other (the base type finite state machine)
     * @param sub the machine whose subsumption relationship is being tested (the restricted type)
     * @param compiler The schema compiler
     * @return null if base subsumes sub; otherwise a string representing the first violation found.
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler) {
        List<State[]> unprocessed = new ArrayList<State[]>(30);
        List<State[]> processed = new ArrayList<State[]>(30);
        Set<State> finalDerivedStates = new HashSet<State>(30);
        // Empty content is allowed by the derived machine only if its initial state is final and
        // has no unmet minimum; in that case the base must accept empty content too. The base
        // check reads the derived minOccurs, as the code stands.
        if (sub.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0) {
            finalDerivedStates.add(sub.initialState);
            if (!(base.initialState.isFinalState() && sub.initialState.getMinOccurs() <= 0)) {
                 return "The derived type permits empty content, but the base type does not";
            }
        }
        State[] initialPair = new State[2];
        initialPair[0] = base.getInitialState();
        initialPair[1] = sub.getInitialState();
        unprocessed.add(initialPair);
        // This walks the product of the two machines breadth-first from the pair of initial
        // states: every derived edge must be matched by a base edge, and each reached pair is
        // queued once. processed and unprocessed are compared by equals on both members.
        while (!unprocessed.isEmpty()) {
            State[] p = unprocessed.get(0);
            State baseState = p[0];
            State derivedState = p[1];
            Iterator<Edge> derivedEdges = derivedState.getEdges();

            while (derivedEdges.hasNext()) {
                Edge derivedEdge = derivedEdges.next();
                State newDerivedState;
                try {
                    newDerivedState = derivedEdge.makeTransition(derivedState);
                } catch (ValidationException err) {
                    // The derived machine is being walked along its own edges, so a failing
                    // transition here is treated as an internal inconsistency rather than a schema
                    // error.
                    throw new AssertionError("Invalid derived transition");
                }
                if (newDerivedState.isFinalState()) {
                    finalDerivedStates.add(newDerivedState);
                }

                Edge baseEdge = null;
                // Non-element (wildcard) derived edges may match any one of the base state's
                // wildcard edges; s keeps the message from the last failed match for the error
                // text.
                if (!(derivedEdge.getTerm() instanceof ElementDecl)) {
                    Edge[] baseEdges = baseState.getWildcardEdges();
                    boolean foundWildcard = false;
                    String s = null;
                    for (Edge baseEdge1 : baseEdges) {
                        baseEdge = baseEdge1;
                        s = baseEdge.matches(derivedEdge, compiler);
                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }
                    if (!foundWildcard) {
                        return "Restricted type allows xs:any content that is not allowed by the base type. " + s;
                    }
                } else {
                    baseEdge = baseState.getTransition(((ElementDecl)derivedEdge.getTerm()).getFingerprint(), base.complexType);
                    String s = "No match";
                    if (baseEdge != null) {
                        s = baseEdge.matches(derivedEdge, compiler);
                    }
                    if (s != null) {
                        // Edge.matches returns null on success; "No match" and "Not final" are the
                        // two sentinel messages recognised here, and any other string is reported
                        // as a difference in the element declaration.
                        if (s.equals("No match")) {
                            return "Restricted type allows element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else if (s.equals("Not final")) {
                            return "Restricted type allows the content to finish after element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " where the base type does not";
                        } else {
                            return "Definition of element " +
                                    compiler.getNamePool().getDisplayName(((ElementDecl)derivedEdge.getTerm()).getFingerprint()) +
                                    " differs between the restricted type and the base type. " + s;
                        }
                    }
                }
                boolean foundExistingPair = false;

                // we have a match, so add a potential transition

                State[] end;
                try {
                    // A base transition that throws means a count in the derived machine drove the
                    // base counting state past its limits.
                    end = new State[]{baseEdge.makeTransition(baseState), newDerivedState};
                } catch (ValidationException e1) {
                    // the occurrence limits on the restricted type must be outside those allowed on the base type
                    return "Occurrence limits on restricted type exceed those on base type";
                }

                for (State[] anUnprocessed : unprocessed) {
                    if (anUnprocessed[0].equals(end[0]) && anUnprocessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                for (State[] aProcessed : processed) {
                    if (aProcessed[0].equals(end[0]) && aProcessed[1].equals(end[1])) {
                        foundExistingPair = true;
                        break;
                    }
                }
                if (!foundExistingPair) {
                    unprocessed.add(end);
                }
            }
            unprocessed.remove(0);
            processed.add(p);
        }
        // we have done all the edges

        // check that all final derived pairs are pairs of final states

        for (State e : finalDerivedStates) {
            Iterator processedPairIterator = processed.iterator();
            boolean unfound = false;
            while (processedPairIterator.hasNext()) {
                State[] pair = (State[])processedPairIterator.next();
                if (pair[1].equals(e) && !pair[0].isFinalState()) {
                    unfound = true;
                    break;
                }
            }
            if (unfound) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }

        return null;
        }

    /**
     * Determinize a non-deterministic FSA, constructing a deterministic equivalent.
     * @param compiler The schema compiler
     * @param nfsa    The non-deterministic machine to be determinized
     * @return the equivalent finite state automaton, constructed deterministically
     */

    public static FiniteStateMachine determinize(
                SchemaCompiler compiler, FiniteStateMachine nfsa)
            throws SchemaException {

        FiniteStateMachine dfsa = new FiniteStateMachine(nfsa.complexType, true);
        dfsa.setOpenContentWildcard(nfsa.openContentWildcard, nfsa.openContentInterleaved);
        Set<AutomatonState> unmarkedStatesOfD = new HashSet<AutomatonState>(20);
        HashMap<IntSet, AutomatonState> statesOfD = new HashMap<IntSet, AutomatonState>(20);

        // The first step is to compute the Lambda-closure of the initial state of the
        // nondeterministic machine.

        DeterminizedState initialD = (DeterminizedState)dfsa.getInitialState();
        // Each DFA state records its provenance, the lambda closure of NFA state numbers, which
        // serves as its key in statesOfD so that equal subsets map to one DFA state.
        initialD.setProvenance(lambdaClosure(new MonoIterator<AutomatonState>(nfsa.getInitialState())));
        initialD.setFinalState(containsFinalState(nfsa, initialD.getProvenance()));
        initialD.setLimits(nfsa.getInitialState().getMinOccurs(), nfsa.getInitialState().getMaxOccurs());
        unmarkedStatesOfD.add(initialD);
        statesOfD.put(initialD.getProvenance(), initialD);

        // The main loop over the set of states in dfsa

        while (!unmarkedStatesOfD.isEmpty()) {
            // Any unmarked state may be taken next; the order changes only the numbering of the
            // DFA states, not the language they accept.
            DeterminizedState x = (DeterminizedState)unmarkedStatesOfD.iterator().next();
            unmarkedStatesOfD.remove(x);

            // find each possible transition from the set of states of x in turn

            for (TermParticlePair pair : nfsa.alphabet) {

                Particle particle = pair.particle;
                Term term = pair.term;
                // reachableStates gives the NFA states reached from x's subset on this alphabet
                // pair; their lambda closure forms the target DFA state.
                Set<AutomatonState> reachable = x.reachableStates(pair, nfsa);
                if (!reachable.isEmpty()) {
                    IntSet key = lambdaClosure(reachable.iterator());
                    DeterminizedState dy = (DeterminizedState)statesOfD.get(key);
                    if (dy == null) {
                        dy = new DeterminizedState(dfsa);
                        dy.setProvenance(key);
                        dy.setFinalState(containsFinalState(nfsa, key));
                        // A DFA state takes its occurrence limits from the first state in its
                        // subset that has limits (minOccurs != -1), otherwise -1,-1; this assumes
                        // a subset holds at most one counting state with meaningful limits.
                        int[] limits = getOccurrenceLimits(nfsa, key);
                        dy.setLimits(limits[0], limits[1]);
                        unmarkedStatesOfD.add(dy);
                        statesOfD.put(key, dy);
                    }

                    // Make the new Edge and add it to the new FSA
                    x.addEdge(compiler, term, particle, dy);
                }

            }

        }

        // remove the provenance data

        for (int i = dfsa.getNumberOfStates()-1; i >= 0; i--) {
            ((DeterminizedState)dfsa.getState(i)).setProvenance(null);
        }

        return dfsa;
    }

    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            // Conditional finality is used so that a counting state that may end once its minimum
            // is reached makes the DFA state final.
            if (machine.getState(state).isConditionallyFinalState()) {
                return true;
            }
        }
        return false;
    }

    private static int[] getOccurrenceLimits(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            AutomatonState aState = machine.getState(state);
            if (aState.getMinOccurs() != -1) {
                return new int[]{aState.getMinOccurs(), aState.getMaxOccurs()};
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * Get the wildcard (if any) to be matched against open content (not otherwise matched)
     * @return the wildcard for open content
     */

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public boolean isOpenContentInterleaved() {
        return openContentInterleaved;
    }

    /**
     * Compute the Lambda-closure of a set of states
     * @param iter - an iterator over the states in the input set
     * @return the set of states reachable from the input set using only lambda-transitions
     */

    private static IntSet lambdaClosure(Iterator<AutomatonState> iter) {
        Stack<AutomatonState> stack = new Stack<AutomatonState>();
        IntRangeSet result = new IntRangeSet();
        while (iter.hasNext()) {
            NonDeterminizedState state = (NonDeterminizedState)(iter.next());
            result.add(state.stateNumber);
            stack.push(state);
        }
        while (!stack.isEmpty()) {
            NonDeterminizedState s = (NonDeterminizedState)(stack.pop());
            List<AutomatonState> transitions = s.getLambdaTransitions();
            if (transitions != null) {
                for (AutomatonState t : transitions) {
                    // IntRangeSet.add returns false for a state number already present, so each
                    // state is pushed at most once and lambda cycles terminate.
                    if (result.add(t.stateNumber))
                        stack.push(t);
                }
            }
        }
        return result;
    }

    public void serialize(SchemaModelSerializer serializer)
            throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", initialState.getStateNumber() + "");
        for (int s = 0; s < statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }

    protected static class TermParticlePair {
        public Term term;
        public Particle particle;

        public TermParticlePair(Term t, Particle p) {
            term = t;
            particle = p;
        }

        @Override
        public boolean equals(Object obj) {
            // Identity comparison is used: two pairs are equal only when they hold the same term
            // and particle objects, so the same element declaration in two particles gives two
            // alphabet entries.
            return obj instanceof TermParticlePair && term == ((TermParticlePair)obj).term && particle == ((TermParticlePair)obj).particle;
        }

        @Override
        public int hashCode() {
            return term.hashCode() ^ particle.hashCode();
        }
    }


}
