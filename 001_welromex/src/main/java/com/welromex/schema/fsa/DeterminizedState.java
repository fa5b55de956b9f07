package com.welromex.schema.fsa;

import com.welromex.schema.Term;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * A state of the determinized machine; its provenance links it back to the non-determinized states
 * it stands for.
 */
public class DeterminizedState extends AutomatonState {

    /**
     * Null until setProvenance is called. originalTerms and reachableStates read it without a
     * check, so it must be set first.
     */
    private transient IntSet provenance = null;

    /**
     * Creates a new state within a given finite state automaton
     * @param fsm the FSA to which this state will belong
     */

    public DeterminizedState(FiniteStateMachine fsm) {
        super(fsm);
    }

    /**
     * Set an IntSet recording all the NonDeterminizedStates that this state is the determinization of
     * @param p the IntSet that records the state numbers for which this state is the determinized version
     */

    public void setProvenance(IntSet p) {
        provenance = p;
    }

    /**
     * Get an IntSet recording all the NonDeterminizedStates that this state is the determinization of
     * @return the IntSet that records the state numbers for which this state is the determinized version
     */

     public IntSet getProvenance() {
         return provenance;
     }

    /**
     * Get the set of ElementDecls and Wildcards that label transitions from this state
     * in the original ("non-determinized") state machine. The set consists of the set of
     * terms that label transitions from any of the states in the non-determinized machine
     * that this state corresponds to.
     * @param nfsa the non-determinized state machine
     * @return the set of terms that label transitions from this state in the
     * non-determinized state machine, represented as a Set of Term objects
     */

    Set<Term> originalTerms(FiniteStateMachine nfsa) {
        // A term that labels edges from several original states is kept only once.
        Set<Term> terms = new HashSet<Term>(10);
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            // Every number in provenance must name a NonDeterminizedState of nfsa, or this cast
            // fails.
            AutomatonState orig = (NonDeterminizedState)nfsa.getState(p.next());
            Iterator<Edge> e = orig.getEdges();
            while (e.hasNext()) {
                terms.add(e.next().getTerm());
            }
        }
        return terms;
    }

    /**
    * Get the set of states that are reachable from this state of the determinized machine
    * by firing a transition labelled with a particular term. This might be a set of more
    * than one state, because the original non-determinized state machine might have had
    * two or more states each with a transition labelled with the same term
    * @param pair a term/particle pair in the content model
    * @param nfsa the non-determinized state machine
    * @return the set of states reachable from this state via the given term
    */

    Set<AutomatonState> reachableStates(FiniteStateMachine.TermParticlePair pair, FiniteStateMachine nfsa) {
        // A set, so original states that share a target contribute it only once.
        Set<AutomatonState> result = new HashSet<AutomatonState>(5);
        IntIterator p = provenance.iterator();
        while (p.hasNext()) {
            NonDeterminizedState n = (NonDeterminizedState)nfsa.getState(p.next());
            // The max-occurs pseudo-term follows each original state's max transition rather than
            // a labelled edge.
            if (pair.term instanceof Edge.MaxOccursTerm) {
                Edge onmax = n.getMaxTransition();
                if (onmax!=null) {
                    result.add(onmax.getTargetState());
                }
            } else {
                Edge e = n.getEdge(pair.term);
                // The particle must also match by identity, so one element declaration reached
                // through two particles yields two distinct sets.
                if (e != null && e.getParticle() == pair.particle) {
                    result.add(e.getTargetState());
                }
            }
        }
        return result;
    }

}
