package com.welromex.schema.fsa;

import java.util.ArrayList;
import java.util.List;

/**
 * A state of a non-deterministic finite automaton (NFA). Besides the labelled transitions of any
 * automaton state, it can have lambda transitions, which are taken without consuming an element.
 * The NFA built from a content model is determinized before it is used for validation.
 */

public class NonDeterminizedState extends AutomatonState {

    /**
     * The targets of the lambda transitions from this state; null if there are none
     */
    private List<AutomatonState> lambdaTransitions = null;

    /**
     * Create a new state within a given finite state automaton
     * @param fsm the FSA to which this state will belong
     */

    public NonDeterminizedState(FiniteStateMachine fsm) {
        super(fsm);
    }

    /**
     * Add a lambda transition (one that consumes no input) from this state
     * @param target the state reached by the transition
     */

    public void addLambdaTransition(AutomatonState target) {
        // The list is created only when the first lambda transition is added. Null means the state
        // has none, and getLambdaTransitions passes that null on to callers.
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList<AutomatonState>(4);
        }
        // Each target is kept only once, so adding the same lambda transition twice has no effect.
        if (!lambdaTransitions.contains(target)) {
            lambdaTransitions.add(target);
        }
    }

    /**
     * Get the targets of the lambda transitions from this state
     * @return the list of target states, or null if there are none
     */

    public List<AutomatonState> getLambdaTransitions() {
        return lambdaTransitions;
    }

    /**
     * Display the lambda transitions of this state, for diagnostics
     */

    @Override
    public void displayLambdaTransitions() {
        if (lambdaTransitions != null) {
            for (AutomatonState target : lambdaTransitions) {
                // This output goes straight to the standard error stream and is meant for
                // diagnostics only.
                System.err.println("    lambda -> " + target.getStateNumber());
            }
        }
    }
}
