package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ValidationException;

/**
 * This class represents the state of a finite state automaton with counting: that is, when the minOccurs/maxOccurs has
 * been expanded, the AutomatonState is for the group repeated, and the CountingState is for repeat number N.
 * <p>
 * Transitions from this state break down into two categories (a) looping transitions, which take us again
 * to the AutomatonState state which represents the group that is repeated, and (b) lateral transitions, which
 * take us elsewhere. The available transitions are governed by the min/max occurrences and the current counter value.
 * <ul>
 * <li>If the counter is less than the minOccurs then only looping transitions are available
 * <li>If the counter has reached maxOccurs then only lateral transitions are available
 * <li>In other cases we can use both looping and lateral transitions.
 * </ul>
 */

public class CountingState implements State {

    /**
     * The automatonState that we are counting, such as (A, B)*
     */
    
    private AutomatonState automatonState;

    /**
     * The current value of the counter
     */

    private int counter;

    /**
     * This represents the state of a finite state automaton with counting: that is, when the minOccurs/maxOccurs has
     * been expanded, the AutomatonState is for the group repeated, and the CountingState is for repeat number N.
     */

    public CountingState(AutomatonState as, int startFrom) {
        // counter is never changed after this point; incrementCounter returns a new object
        // instead, which keeps equals and hashCode stable.
        automatonState = as;
        counter = startFrom;
    }

    /**
    * Increment the counter, and return a new state with the counter incremented
    * @return the new state
    */

    public State incrementCounter() throws ValidationException {
        // Example with a max of 3: from counter 2, the third occurrence takes the max transition
        // if there is one. Without a max transition the counter reaches 3, and the next call
        // throws, reporting 4 occurrences.
        int max = automatonState.getMaxOccurs();
        if (max != -1 && counter+1 == max) {
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                return maxTransition.getTargetState();
            }
        } else if (max != -1 && counter == max) {
            ValidationException ve = new ValidationException("Too many occurrences of repeating element: " +
                                    "found " + (counter+1) + " occurrences but maxOccurs is " + max);
            ve.setConstraintReference(1, "cvc-particle", "2.2");
            throw ve;
        }
        // Builds a fresh state; this one is left unchanged.
        return new CountingState(automatonState, counter+1);
    }

    /**
    * Test whether the minimum counter requirement has been reached, and throw an exception if it has not
    */

    public void testMinimumReached() throws ValidationException {
        // A min of -1, meaning no limits, never fails this test.
        int min = automatonState.getMinOccurs();
        if (counter < min) {
            ValidationException ve = new ValidationException("Too few occurrences of repeating element: " +
                                    "found " + counter + " occurrences but minOccurs is " + min);
            ve.setConstraintReference(1, "cvc-particle", "2.1");
            throw ve;
        }
    }

    /**
     * Get an outgoing transition
     */

     public Edge getTransition(int nameCode, UserComplexType type) {
        // The counter is not consulted here; the limits are applied through incrementCounter,
        // getWildcardEdges and getEdges.
        return automatonState.getTransition(nameCode, type);
     }

    /**
     * Determine if this state is a final state (according to the current counter value)
     */

    public boolean isFinalState() {
        // Unlike AutomatonState.isFinalState, the minimum is tested against the live counter.
        return (automatonState.isConditionallyFinalState() &&
               counter >= automatonState.getMinOccurs());
    }

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    /**
     * List the elements that would be acceptable if validation were to continue
     * @return a list of element names that would have been acceptable
     */

    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    /**
     * Get a list of all available wildcard edges.
     */

    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Below minOccurs, only edges that loop back to the counted state remain.
        if (counter < automatonState.getMinOccurs()) {
            // Only allow edges that loop back to the original state
            int keep = 0;
            for (Edge candidate: baseEdges) {
                if (candidate.getTargetState() == automatonState) {
                    keep++;
                }
            }
            // When nothing is filtered, the underlying array itself is returned, so callers must
            // not write into the result.
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j=0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() == automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        } else if (automatonState.getMaxOccurs() != -1 &&
                counter >= (automatonState.getMaxOccurs())) {
            // Looping edges not available when maxOccurs value has been reached
            int keep = 0;
            // At or above maxOccurs, only edges that leave the counted state remain.
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    keep++;
                }
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j=0;
            for (Edge baseEdge : baseEdges) {
                if (baseEdge.getTargetState() != automatonState) {
                    newEdges[j++] = baseEdge;
                }
            }
            return newEdges;
        }
        // Between the limits, or with no limits at all, every wildcard edge is available.
        return baseEdges;
    }

    /**
     * Get the transitions out of this state. The method will return the edges followed
     * depending on the current counter.
     * @return an iterator over the available edges
     */

    public Iterator<Edge> getEdges() {
        // Unlike getWildcardEdges, this listing drops loop-back edges whenever maxOccurs is
        // unbounded or is 1000 or more.
        Iterator<Edge> baseEdges = automatonState.getEdges();
        List<Edge> newEdges = new ArrayList();
        while(baseEdges.hasNext()) {
            Edge baseEdge = baseEdges.next();
            if (baseEdge.getTargetState() == automatonState) {
                // Loop-back edge to the original state: include it only if maxOccurs is bounded and below 1000,
                // and the counter is less than maxOccurs
                if (automatonState.getMaxOccurs() != -1 &&
                        automatonState.getMaxOccurs() < 1000 &&
                        counter < automatonState.getMaxOccurs()) {
                    newEdges.add(baseEdge);
                }
            } else {
                // Transitions to other states: include them only if the counter is at least
                // minOccurs
                if (counter >= automatonState.getMinOccurs()) {
                    newEdges.add(baseEdge);
                }
            }
        }
        return newEdges.iterator();
    }

    /**
     * Two states are equal when they count the same underlying state, by identity, with the same
     * counter. hashCode combines the same two parts.
     */
    public boolean equals(Object other) {
        return other instanceof CountingState &&
            ((CountingState)other).automatonState == this.automatonState &&
            ((CountingState)other).counter == this.counter;
    }

    public int hashCode() {
        return automatonState.hashCode() ^ counter;
    }

}
