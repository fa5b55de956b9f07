package com.welromex.schema.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.io.Serializable;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * An edge (a transition) of a finite state automaton. The edge is labelled with a term, which is
 * either an element declaration or a wildcard, together with the particle of the content model
 * from which the transition arises, and leads to a target state.
 */

public class Edge implements Serializable {

    /**
     * The pseudo-particle associated with the transition taken when a counting state reaches its
     * maximum number of occurrences. It is never matched against an element: it only gives the
     * max-occurs transitions their own entry in the alphabet of the automaton.
     */

    public static final Particle MAX_OCCURS_PARTICLE = new ElementWildcard((Wildcard) null);

    private Term term;
    private Particle particle;
    private AutomatonState targetState;

    public Edge() {
    }

    /**
     * Set the term that labels this edge
     * @param term an ElementDecl, a Wildcard, or the MaxOccursTerm
     */

    public void setTerm(Term term) {
        this.term = term;
    }

    /**
     * Get the term that labels this edge
     * @return an ElementDecl, a Wildcard, or the MaxOccursTerm
     */

    public Term getTerm() {
        return term;
    }

    /**
     * Set the particle of the content model from which this transition arises
     * @param particle the particle
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Get the particle of the content model from which this transition arises
     * @return the particle
     */

    public Particle getParticle() {
        return particle;
    }

    /**
     * Set the state to which this edge leads
     * @param target the target state
     */

    public void setTargetState(AutomatonState target) {
        this.targetState = target;
    }

    /**
     * Get the state to which this edge leads
     * @return the target state
     */

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * Take this transition from a given state, returning the new state. When the edge loops back
     * to a state that is counting occurrences, the count is incremented (which fails if it would
     * exceed the maximum); when the edge leaves a counting state, the minimum must have been
     * reached. Entering a state that requires a counter starts the count at one, the occurrence
     * that labels this edge.
     * @param current the current state
     * @return the state after the transition
     * @throws ValidationException if the occurrence limits of a counting state are violated
     */

    public State makeTransition(State current) throws ValidationException {
        // The current state may be a CountingState, which wraps an automaton state together with
        // the number of occurrences of a repeated particle seen so far.
        if (current instanceof CountingState) {
            CountingState counting = (CountingState) current;
            // An edge that leads back to the wrapped state is another occurrence of the same
            // particle. The existing count goes up by one, and this fails once the maximum would
            // be exceeded.
            if (targetState == counting.getUnderlyingState()) {
                return counting.incrementCounter();
            }
            // Any other target leaves the counted particle. This throws if fewer occurrences than
            // the minimum were seen, so it must run before the new state is built.
            counting.testMinimumReached();
        }
        if (targetState.requiresCounter()) {
            // The count starts at one, not zero, because the element that labels this edge is
            // already the first occurrence.
            return new CountingState(targetState, 1);
        }
        return targetState;
    }

    /**
     * Test whether a derived edge (an edge of the automaton of a type derived by restriction)
     * is a valid restriction of this edge (an edge of the automaton of the base type)
     * @param derived the edge of the derived type's automaton
     * @param compiler the schema compiler
     * @return null if the derived edge is a valid restriction of this edge; "No match" if the
     * terms do not correspond; "Not final" if the derived edge leads to a final state but this edge
     * does not; otherwise a message explaining why the element declarations differ
     */

    public String matches(Edge derived, SchemaCompiler compiler) {
        Term sub = derived.getTerm();
        // A wildcard in the derived type can only restrict a wildcard in the base type. Its names
        // must be a subset of the base's names, and its processContents must be no weaker.
        if (sub instanceof Wildcard) {
            if (!(term instanceof Wildcard)) {
                return "No match";
            }
            Wildcard baseWildcard = (Wildcard) term;
            Wildcard subWildcard = (Wildcard) sub;
            if (!subWildcard.isSubset(baseWildcard, compiler.getNamePool())) {
                return "The wildcard in the restricted type allows names that are not allowed by the wildcard in the base type";
            }
            // A positive result means the base wildcard is the stronger of the two, so the derived
            // one is weaker.
            if (baseWildcard.compareStrength(subWildcard) > 0) {
                return "The processContents of the wildcard in the restricted type is weaker than that of the base type";
            }
        } else if (sub instanceof ElementDecl) {
            if (term instanceof ElementDecl) {
                String reason = UserComplexType.elementParticleMatches((ElementDecl) term, (ElementDecl) sub, compiler);
                if (reason != null) {
                    return reason;
                }
            } else if (!(term instanceof Wildcard)) {
                return "No match";
            }
            // an element matched by a wildcard of the base type: the transition was found by
            // matching the element name against the wildcard, so nothing more is checked
        } else {
            return "No match";
        }
        // If the derived content may end after this edge, the base content must be able to end
        // there too. Otherwise the derived type would accept content the base rejects.
        if (derived.getTargetState().isFinalState() && !targetState.isConditionallyFinalState()) {
            return "Not final";
        }
        return null;
    }

    /**
     * Serialize the edge, as part of the serialized finite state machine
     * @param out the serializer
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        String termId;
        // Every term that is not an ElementDecl is taken to be a Wildcard here, and any other term
        // fails the cast.
        if (term instanceof ElementDecl) {
            termId = out.getId((ElementDecl) term, false);
        } else {
            termId = out.getId((Wildcard) term, false);
        }
        out.startElement("edge");
        out.emitAttribute("term", termId);
        // The target state is written as its state number, so the state numbers must stay unique
        // within the serialized machine.
        out.emitAttribute("to", targetState.getStateNumber() + "");
        out.endElement();
    }

    /**
     * The pseudo-term that labels the transition taken from a counting state when its maximum
     * number of occurrences has been reached.
     */

    public static class MaxOccursTerm implements Term {

        /**
         * MaxOccursTerm is a singleton, so its instances can be compared by identity.
         */
        private static final MaxOccursTerm THE_INSTANCE = new MaxOccursTerm();

        /**
         * Get the singleton instance
         * @return the MaxOccursTerm
         */

        public static MaxOccursTerm getInstance() {
            return THE_INSTANCE;
        }

        private MaxOccursTerm() {
        }
    }
}
