package com.welromex.schema.fsa;

import com.welromex.schema.UserComplexType;

import java.util.Collections;
import java.util.Iterator;

/**
 * The state reached when an element has been matched against a suffix open content wildcard,
 * after the content model itself has been completed. From this state the content model allows no
 * further elements: only further elements matching the open content wildcard may follow, and the
 * content may end here.
 */

public final class SuffixState implements State {

    /**
     * The state holds no data, so a single shared instance serves every validation.
     */
    private static final SuffixState THE_INSTANCE = new SuffixState();

    /**
     * Get the singleton instance of this class
     * @return the suffix state
     */

    public static SuffixState getInstance() {
        return THE_INSTANCE;
    }

    private SuffixState() {
    }

    /**
     * No transition of the content model is available from the suffix state
     * @return null
     */

    public Edge getTransition(int fingerprint, UserComplexType type) {
        // The content model itself allows nothing more here. Any further element can only be
        // accepted by matching the open content wildcard.
        return null;
    }

    /**
     * The content model has been completed, so the content may end here
     * @return true
     */

    public boolean isFinalState() {
        return true;
    }

    public CharSequence listAllowedElements() {
        return "Only elements matching the open content wildcard are allowed at this position";
    }

    public Edge[] getWildcardEdges() {
        // The state has no wildcard edges, so the shared empty array is returned and nothing is
        // allocated per call.
        return AutomatonState.EMPTY_EDGE_ARRAY;
    }

    public Iterator<Edge> getEdges() {
        return Collections.<Edge>emptyList().iterator();
    }
}
