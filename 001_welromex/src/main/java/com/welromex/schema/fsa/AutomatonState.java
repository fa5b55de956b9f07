package com.welromex.schema.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;

/**
 * The AutomatonState class represents a single state within a finite state machine.
 * <p>The states reachable from this state are of two types:
 * <ul><li>specific transitions, which correspond to a newly-encountered XML element, and are indexed by element name</li>
 * <li>wildcard transitions, which correspond to an <xs:any> wildcard, and specify a list
 * of namespace matching rules.
 * </ul>
 * In addition, the state may have a minimum and maximum number of occurrences associated with it, together with a "maximum transition"
 * that is taken when the maximum number of occurrences is reached.
 */

public abstract class AutomatonState implements State {

    int stateNumber;
    /**
     * The storage form grows with the number of edges. It starts as null, becomes one Edge,
     * becomes a List from the second edge, and becomes an IntHashMap keyed by fingerprint when a
     * ninth edge is added. Every reader must handle all four forms.
     */
    private Object specificTransitions = null;
        // this exists only if there are-specific transitions: either a single Edge, or a List<Edge> or a IntHashMap<Edge>
        // There aren't always specific transitions: for example, some element declarations have no compulsory
        // children at all, only wildcards.
    protected Edge[] wildcardEdges; // this exists only if there are wildcard-based transitions
    /**
     * Set by addEdge when the term is a MaxOccursTerm. getEdges never returns it, so callers that
     * need it must use getMaxTransition.
     */
    private Edge maxTransition;   // the transition to use when the maximum count is reached
    private boolean isFinalState = false;
    /**
     * -1 means setLimits was never called, so no counter applies; see requiresCounter.
     */
    private int min = -1;
    private int max = -1;

    /**
     * This array is shared and never written into, because addWildcardTransition always replaces
     * the array instead of filling it.
     */
    public static final Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
     * Create a state within a finite state automaton. The machine allocates the state number.
     * @param fsm current finite state machine
     */

    public AutomatonState(FiniteStateMachine fsm) {
        fsm.allocateStateNumber(this);
    }

    /**
    * Determine if the state is a final state (for the purposes of content model checking)
    * The criterion is that the state is marked as final and that no minimum number of
    * occurrences (of at least one) applies to it.
    */

    public boolean isFinalState() {
        // min is -1 when no limits apply, so both -1 and 0 let a marked state count as final. With
        // min of 1 or more, only CountingState.isFinalState can accept the state, and only once
        // its counter reaches min.
        return isFinalState && min < 1;
    }

    /**
     * Determine if the state is marked as a final state, regardless of any minimum
     * number of occurrences.
     */

    public boolean isConditionallyFinalState() {
        // For callers where a counter decides finality, as in CountingState.isFinalState.
        return isFinalState;
    }

    /**
    * Mark or unmark the state as a final state. By default a state is not a final state.
    */

    public void setFinalState(boolean flag) {
        isFinalState = flag;
    }

    /**
     * Get the number of the state.
     */

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Add a specific transition from this state, corresponding to a named element
     * @param edge the edge to be added. This must point to an ElementDecl object
     * @throws SchemaException if the transition makes the content model ambiguous
     */

     public void addSpecificTransition(Edge edge, SchemaCompiler compiler) throws SchemaException {
         // addEdge routes only ElementDecl terms here; any other term makes this cast fail.
         ElementDecl term = (ElementDecl)edge.getTerm();
         int fp = term.getFingerprint();
         // Lookup is by fingerprint, so a clash is found whichever storage form is current.
         Edge e = getSpecificTransition(fp);
         if (e != null) {
             // Reference comparison: two distinct declarations sharing a name are rejected even if
             // they are equivalent.
             if (e.getTerm() != term) {
                 // on the surface there are two different element declarations with the same name and namespace
                 throw new SchemaException("Ambiguous content model, element " +
                     Err.wrap(term.getDisplayName(), 1) +
                     " appears more than once");
             }
             // Catches the same declaration reached through two different particles. If either
             // particle is null, the edge passes this check.
             if (e.getParticle() != null && edge.getParticle() != null && e.getParticle() != edge.getParticle()) {
                 // same element declaration appears twice in the content model under consideration
                 String message = "Ambiguous content model: element particle " +
                         Err.wrap(term.getDisplayName(), 1) + " appears in more than one place in the content model";
                 String m1 = termParticleMessage(term, e.getParticle());
                 String m2 = termParticleMessage(term, edge.getParticle());
                 // When both particles name the element the same way, for example both "in its own
                 // right", the detail would only repeat itself, so it is left out.
                 if (!m1.equals(m2)) {
                     message += ", once " + m1 + ", and once " + m2;
                 }
                 throw new SchemaException(message);
             }
         }
         // An element that overlaps a wildcard is an error only when the compiler's language
         // version is 10. Otherwise both edges are kept and getTransition prefers the specific
         // one.
         if (wildcardEdges != null &&
                 compiler.getLanguageVersion() == 10) {
             String ns = term.getTargetNamespace();
             for (Edge wedge: wildcardEdges) {
                Wildcard wc = (Wildcard)wedge.getTerm();
                if (wc.matches(ns)) {
                    throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(term.getDisplayName(), 1) +
                        " appears in its own right, and also matches an <xs:any> wildcard");
                }
             }
         }
         if (specificTransitions == null) {
             specificTransitions = edge;
         } else {
             if (specificTransitions instanceof Edge) {
                 List<Edge> list = new ArrayList<Edge>(4);
                 list.add((Edge)specificTransitions);
                 list.add(edge);
                 specificTransitions = list;
             } else if (specificTransitions instanceof List) {
                 List list = (List)specificTransitions;
                 // Linear search is used for up to eight edges; the ninth addition rebuilds them
                 // all as a map.
                 if (list.size() < 8) {
                     list.add(edge);
                 } else {
                     // convert the list to a map
                     IntHashMap<Edge> map = new IntHashMap<Edge>(8);
                     // Every existing list edge is copied in before the new one, so none are lost
                     // when the form changes.
                     for (Object lo : list) {
                         Edge le = (Edge) lo;
                         ElementDecl t = (ElementDecl) le.getTerm();
                         map.put(t.getFingerprint(), le);
                     }
                     map.put(fp, edge);
                     specificTransitions = map;
                 }
             } else {
                 ((IntHashMap)specificTransitions).put(fp, edge);
             }
         }
     }

    /**
     * Tells a particle for the element itself from a particle for a substitution group head, by
     * comparing the fingerprint of the particle's term with the element's.
     */
    private String termParticleMessage(ElementDecl term, Particle particle) {
        if (((ElementDecl)particle.getTerm()).getFingerprint() == term.getFingerprint()) {
            return "in its own right";
        } else {
            return "as a member of the substitution group of element " +
                    Err.wrap(((ElementDecl)particle.getTerm()).getDisplayName(), 1);
        }
    }


    /**
     * Add a wildcard-based transition from this state
     * @param edge the edge corresponding to the wildcard. This must point to an Wildcard object
     * @throws SchemaException if the transition makes the content model ambiguous
     */

    public void addWildcardTransition(SchemaCompiler compiler, Edge edge) throws SchemaException {
        // check for one wildcard overlapping another
        if (wildcardEdges==null) {
            // Starting from the shared empty array lets the copy below work the same for the first
            // wildcard as for later ones.
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            Wildcard thiscard = (Wildcard)edge.getTerm();
            // Each new wildcard is checked against all earlier ones, so two overlapping wildcards
            // are rejected whatever order they arrive in.
            for (Edge other: wildcardEdges) {
                if (thiscard.overlaps((Wildcard)other.getTerm())) {
                    throw new SchemaException("Ambiguous content model, there are two <xs:any> wildcards that " +
                        "match overlapping sets of namespaces");
                }
            }
        }
        // check for a possibly-matching specific transition
        Wildcard thiscard = (Wildcard)edge.getTerm();
        // The same language-version rule as in addSpecificTransition, checked from the wildcard
        // side so that the order of edge arrival does not matter.
        if (specificTransitions != null &&
                compiler.getLanguageVersion() == 10) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                Edge other = (Edge)iter.next();
                if (thiscard.matches(((ElementDecl)(other.getTerm())).getTargetNamespace())) {
                    throw new SchemaException("Ambiguous content model, element " +
                        Err.wrap(((ElementDecl)(other.getTerm())).getDisplayName(), 1) +
                        " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }
        // The array grows by one per wildcard and keeps insertion order, which getTransition
        // relies on to pick the first matching wildcard.
        Edge[] patchedTransitions = new Edge[wildcardEdges.length + 1];
        System.arraycopy(wildcardEdges, 0, patchedTransitions, 0, wildcardEdges.length);
        patchedTransitions[patchedTransitions.length-1] = edge;
        wildcardEdges = patchedTransitions;
    }

    /**
     * Set the minimum and maximum permitted number of repeats for this state
     * @param min the minimum number (always against a repeating particle)
     * @param max the maximum number (-1 if there is no limit)
     */

    public void setLimits(int min, int max) {
        // A min of -1 turns counting off, so requiresCounter returns false; a max of -1 means
        // unbounded.
        this.min = min;
        this.max = max;
    }

    int getMinOccurs() {
        return min;
    }

    int getMaxOccurs() {
        return max;
    }

    /**
     * True exactly when setLimits was called with a min other than -1.
     */
    public boolean requiresCounter() {
        return min != -1;
    }

    /**
     * Find the transition keyed by a given name code.
     * @param elementNameCode the name of an element, as a code
     * @param type the type of the containing complex type, used to determine the namespace context
     * @return the Edge that is associated with the name code: the specific transition for that name if there
     * is one, otherwise the first wildcard transition that matches it, otherwise null.
     */

    public Edge getTransition(int elementNameCode, UserComplexType type) {
        // A specific edge always wins over a wildcard that would also match the name.
        Edge sedge = getSpecificTransition(elementNameCode);
        if (sedge!=null) {
            return sedge;
        } else {
            // Reached even when there are no wildcards, so type must be non-null whenever the name
            // has no specific edge.
            Configuration config = type.getConfiguration();
            if (wildcardEdges != null) {
                for (Edge wedge: wildcardEdges) {
                    Wildcard w = (Wildcard)wedge.getTerm();
                    // Wildcards are tried in the order they were added, and the first match is
                    // returned.
                    if(w.matches(elementNameCode, true, config, type)) {
                        return wedge;
                    }
                }
            }
        }
        return null;
    }

    /**
    * Find the "specific" transition representing an element declaration with a given name,
    * or null if there is none.
    */

    private Edge getSpecificTransition(int fingerprint) {
        if (specificTransitions != null) {
            if (specificTransitions instanceof Edge) {
                if (((ElementDecl)((Edge)specificTransitions).getTerm()).getFingerprint() == fingerprint) {
                    return (Edge)specificTransitions;
                }
            } else if (specificTransitions instanceof List) {
                List list = (List)specificTransitions;
                for (Object lo : list) {
                    Edge edge = (Edge) lo;
                    if (((ElementDecl)edge.getTerm()).getFingerprint() == fingerprint) {
                        return edge;
                    }
                }
            } else {
                Edge e = (Edge)((IntHashMap)specificTransitions).get(fingerprint);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
    * Find the outgoing edge labelled with a given term, or null if there is none.
    */

    Edge getEdge(Term term) {
        // The term is matched by identity, not just by name, so a different declaration with the
        // same fingerprint gives null.
        if (term instanceof ElementDecl && specificTransitions != null) {
            Edge e = getSpecificTransition(((ElementDecl)term).getFingerprint());
            if (e != null && e.getTerm() == term) {
                return e;
            } else {
                return null;
            }
        } else if (term instanceof Wildcard && wildcardEdges != null) {
            for (Edge wildcardEdge: wildcardEdges) {
                if (wildcardEdge.getTerm() == term) {
                    return wildcardEdge;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Add a new transition
     * @param t the ElementDecl or Wildcard for the new transition
     * @param s the target state for the transition
     * @throws SchemaException if the transition would make the schema invalid
     */

    void addEdge(SchemaCompiler compiler, Term t, Particle p, AutomatonState s) throws SchemaException {
        Edge e = new Edge();
        e.setTerm(t);
        e.setParticle(p);
        e.setTargetState(s);
        // A MaxOccursTerm replaces any earlier max transition rather than adding a second one.
        if (t instanceof ElementDecl) {
            addSpecificTransition(e, compiler);
        } else if (t instanceof Wildcard) {
            addWildcardTransition(compiler, e);
        } else if (t instanceof Edge.MaxOccursTerm) {
            setMaxTransition(e);
        } else {
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /**
     * List all the elements that are considered valid at this point in the content model,
     * generally only called when an error is encountered
     * @return a list of names, as a string
     */

    public CharSequence listAllowedElements() {
        // With two entries the result reads, for example, "Expected one of: {ns}a, {ns}b"; with a
        // single entry " one of" is dropped.
        List<String> allowed = new ArrayList<String>(10);
        getAllowedElements(allowed);
        if (allowed.isEmpty()) {
            return "No further elements are allowed at this position";
        } else {
            StringBuffer sb = new StringBuffer(allowed.size() * 30);
            sb.append("Expected");
            if (allowed.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");
            Iterator iter = allowed.iterator();
            while (iter.hasNext()) {
                String s = (String)iter.next();
                sb.append(s);
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb;
        }
    }

    /**
     * Get a list of all elements that are allowed as a transition from this state
     * @param list the result is added to the supplied list
     */

    private void getAllowedElements(List<String> list) {
        // Specific names come first, in Clark notation, followed by each wildcard's toString form.
        if (specificTransitions != null) {
            Iterator iter = iterateSpecificTransitions();
            while (iter.hasNext()) {
                Edge edge = (Edge)iter.next();
                ElementDecl decl = (ElementDecl)edge.getTerm();
                String name = decl.getConfiguration().getNamePool().getClarkName(decl.getFingerprint());
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (Edge wedge: wildcardEdges) {
                Wildcard w = (Wildcard)wedge.getTerm();
                list.add(w.toString());
            }
        }
    }

    /**
     * The order follows the storage form: insertion order for a single edge or a list, and the
     * map's own order once converted.
     */
    private Iterator<Edge> iterateSpecificTransitions() {
        if (specificTransitions == null) {
            List<Edge> le = Collections.emptyList();
            return le.iterator();
        } else if (specificTransitions instanceof Edge) {
            return new MonoIterator<Edge>((Edge)specificTransitions);
        } else if (specificTransitions instanceof List) {
            return ((List)specificTransitions).iterator();
        } else {
            return ((IntHashMap)specificTransitions).valueIterator();
        }
    }

    public Edge[] getWildcardEdges() {
        return wildcardEdges == null ? EMPTY_EDGE_ARRAY : wildcardEdges;
    }

    /**
     * Get an iterator over all the outgoing transitions from this state. This is chiefly used
     * in displaying the state.
     * @return the iterator
     */

    public Iterator<Edge> getEdges() {
        // Specific edges come first, then wildcards; the max transition is never included.
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                List<Edge> le = Collections.emptyList();
                return le.iterator();
            } else {
                return Arrays.asList(wildcardEdges).iterator();
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                return new EdgeIterator(iterateSpecificTransitions(), Arrays.asList(wildcardEdges).iterator());
            }
        }
    }

    /**
     * Display this State and all reachable states. The diagnostics
     * are written to System.err.
     */

    public void display(HashMap<AutomatonState, Integer> visitedStates) {
        // An empty map marks the outermost call, so the banner is printed only once.
        if (visitedStates.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }
        // Here states are numbered in visit order, not by stateNumber.
        int stateNumber = visitedStates.size();
        // The state is recorded before its edges are followed, so a self-loop or cycle finds it
        // and does not recurse forever.
        visitedStates.put(this, stateNumber);
        Iterator iter = getEdges();
        while (iter.hasNext()) {
            Edge edge = (Edge)iter.next();
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                symbol = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                Wildcard card = (Wildcard)edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            Integer s = visitedStates.get(target);
            if (s == null) {
                // This equals the number the recursive call will give the target, because that
                // call takes the map size before adding itself.
                s = visitedStates.size();
                System.err.println(stateNumber + " " + symbol + " -> " + s + finalMarker(target));
                target.display(visitedStates);
            } else {
                System.err.println(stateNumber + " " + symbol + " -> " + s + finalMarker(target));
            }
        }
    }

    /**
     * Returns "(F)" when the state is final outright, and "(F?)" when it is marked final but a
     * minimum of one or more still applies.
     */
    private static String finalMarker(AutomatonState state) {
        String finalFlag = "";
        if (state.isFinalState()) {
            finalFlag = "(F)";
        } else if (state.isConditionallyFinalState()) {
            finalFlag = "(F?)";
        }
        return finalFlag;
    }

    /**
     * Display this state only
     * @param err the place to write the diagnostics
     */

    public void displayState(PrintStream err) {

        err.println("State " + stateNumber + finalMarker(this));

        displayLambdaTransitions();

        Iterator iter = getEdges();
        while (iter.hasNext()) {
            Edge edge = (Edge)iter.next();
            String symbol;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                symbol = decl.getConfiguration().getNamePool().getDisplayName(decl.getFingerprint());
            } else {
                Wildcard card = (Wildcard)edge.getTerm();
                symbol = card.toString();
            }
            AutomatonState target = edge.getTargetState();
            // Limits are shown only on the self-loops of a counting state.
            String counting = (requiresCounter() && target==this ?
                                " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")" :
                                "");
            err.println("    " + symbol + counting +
                    " -> " + target.stateNumber +
                    finalMarker(target));
        }
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            err.println("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    /**
     * Does nothing here; a subclass may override it to print further transitions.
     */
    public void displayLambdaTransitions() {
    }

    public void setMaxTransition(Edge t) {
        maxTransition = t;
    }

    public Edge getMaxTransition() {
        return maxTransition;
    }

    private static class EdgeIterator implements Iterator<Edge> {

        Iterator<Edge>[] iter;
        int which;

        /**
         * Walks the specific edges first, then the wildcard edges.
         */
        public EdgeIterator(Iterator<Edge> specific, Iterator wild) {
            iter = new Iterator[] {specific, wild};
            which = 0;
        }

        /**
         * Moves which past exhausted iterators. next() depends on this, so hasNext() must be
         * called before next().
         */
        public boolean hasNext() {
            while (true) {
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
                if (which < iter.length) {
                    continue;
                } else {
                    return false;
                }
            }
        }

        public Edge next() {
            return iter[which].next();
        }

        /**
         * remove() method.
         *
         * @throws UnsupportedOperationException always
         */

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }

    }

    /**
    * Serialize the state for debugging purposes
    */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("state");
        out.emitAttribute("nr", stateNumber + "");
        if(isFinalState) {
            out.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            out.emitAttribute("minOccurs", "" + getMinOccurs());
            // A max of -1 is written as "unbounded".
            out.emitAttribute("maxOccurs", getMaxOccurs()==-1 ? "unbounded" : "" + getMaxOccurs());
            // afterMax is written only for states that require a counter.
            if (maxTransition != null) {
                out.emitAttribute("afterMax", maxTransition.getTargetState().getStateNumber() + "");
            }
        }
        Iterator iter = iterateSpecificTransitions();
        while (iter.hasNext()) {
            Edge edge = (Edge)iter.next();
            edge.serialize(out);
        }
        if (wildcardEdges != null) {
            for (Edge edge: wildcardEdges) {
                edge.serialize(out);
            }
        }
        out.endElement();
    }
}
