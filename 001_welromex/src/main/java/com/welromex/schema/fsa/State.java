package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A state reached while running the finite state machine of a complex type over a sequence of
 * child elements. A state is either a state of the (determinized) automaton itself, an
 * {@link AutomatonState}, or a {@link CountingState} pairing an automaton state with a count of
 * the occurrences of a repeated particle, or the {@link SuffixState} reached once suffix open
 * content has been matched.
 */

public interface State extends Serializable {

    /**
     * Find the transition to be taken for an element with a given name
     * @param fingerprint the fingerprint of the element name
     * @param type the complex type whose content is being validated
     * @return the edge to follow, or null if the element is not allowed in this state
     */

    public Edge getTransition(int fingerprint, UserComplexType type);

    /**
     * Ask whether the content may end in this state
     * @return true if this is a final state
     */

    public boolean isFinalState();

    /**
     * List the elements that are allowed in this state, for use in error messages
     * @return a description of the allowed elements
     */

    public CharSequence listAllowedElements();

    /**
     * Get the wildcard transitions available from this state
     * @return the edges labelled with wildcards
     */

    public Edge[] getWildcardEdges();

    /**
     * Get the transitions available from this state
     * @return an iterator over the edges
     */

    public Iterator<Edge> getEdges();
}
