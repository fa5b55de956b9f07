/*
 * Checks an element's children and text against its complex type's finite-state machine while
 * forwarding the events to the next receiver. startElement moves `state` by one transition for
 * each child fingerprint, characters checks or buffers text, and endElement applies any fixed or
 * default value and checks that the state is final. The fields `state`, `previousElement`,
 * `buffer` and `foundChildren` carry progress between these calls, and `previousElement` also
 * feeds error messages. After the first structural error the inherited `locallyInvalid` flag sends
 * every later child through recover, which types it from context or as anyType so that no further
 * errors pile up. setPipelineConfiguration must run before character data arrives, because it sets
 * the whitespace-stripping flag.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;
import com.welromex.schema.fsa.AutomatonState;
import com.welromex.schema.fsa.Edge;
import com.welromex.schema.fsa.FiniteStateMachine;
import com.welromex.schema.fsa.State;
import com.welromex.schema.fsa.SuffixState;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
* ComplexContentValidator checks the structure of the content of an element against
* a content model defined in a schema, using the finite-state machine of the complex type.
*/

public class ComplexContentValidator extends AttributeValidator {

    /**
     * Set only by setSchemaType; `mixed` caches whether text is allowed alongside child elements.
     */
    UserComplexType type;
    boolean mixed;

    /**
     * Holds the string form of the declaration's fixed value. When it is non-null, any child
     * element is an error, and at the end the buffered text must equal it exactly.
     */
    String fixedValue = null;
    /**
     * Written out as text by endElement when the element is not nil and has no children and no
     * buffered text.
     */
    String defaultValue = null;

    /**
     * Starts at the type's initial state and is replaced on each successful transition. It becomes
     * the SuffixState singleton once a suffix open-content element has been accepted.
     */
    State state;
    int previousElement = -1;   // the last child element, identified by fingerprint
    boolean ignoreIgnorable; // user wants ignorable whitespace to be stripped out
    /**
     * Created only in mixed content, on the first character event and sized to that chunk, so null
     * means no mixed text was seen.
     */
    FastStringBuffer buffer;
    /**
     * Set once a child element gets past the fixed-value check, and used only to decide whether
     * the default value applies.
     */
    boolean foundChildren = false;

    /**
     * Construct a new complex content validator
     * @param decl the element declaration being validated
     * @param type the complex type being validated
     * @param next the next receiver in the pipeline
     * @throws ValidationException if error
     */

    public ComplexContentValidator(ElementDecl decl, UserComplexType type, Receiver next)
            throws ValidationException {
        // The superclass is built first, then setSchemaType installs the type; a null declaration
        // simply leaves both fixed and default values null.
        super(next);
        setSchemaType(type);
        if (decl != null) {
            defaultValue = decl.getDefaultValue();
            AtomicSequence fixed = decl.getFixedValue();
            if (fixed != null) {
                fixedValue = fixed.getStringValue();
            }
        }
    }


    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Derived here because the configuration is only reachable once the pipeline is set. Any
        // stripping mode other than NONE causes whitespace-only text in element-only content to be
        // dropped.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != Whitespace.NONE;
    }

    /**
    * Set the content type
    */

    public void setSchemaType(UserComplexType type) throws ValidationException {
        // Calling this resets matching to the initial state, so calling it partway through the
        // content would restart the content model.
        this.type = type;
        mixed = type.isMixedContent();
        state = type.getInitialState();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Notify the start of an element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        int fingerprint;
        ValidationException ve;
        // Once the content is invalid, no further state-machine checks are made; each later child
        // is handed straight to recover.
        if (locallyInvalid) {
            // already in an invalid element, just accept everything
            recover(elemName, locationId, properties);
            return;
        }
        // A LaxValidator is installed first, and the branches below may replace it before the
        // element is forwarded.
        childValidator = new LaxValidator(getUnderlyingReceiver());

        if (fixedValue != null) {
            String message =
                    "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " +
                    getContainingElementName() +
                    " element has fixed content";
            ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }

        foundChildren = true;
        // Masking with FP_MASK reduces the allocated name code to the fingerprint that the
        // automaton's transitions are keyed on.
        fingerprint = elemName.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
        Edge edge = state.getTransition(fingerprint, type);
        if (edge == null) {
            // no transition for this element from the current state
            FiniteStateMachine machine = type.getFiniteStateMachine();
            // With no transition available, open content is the only remaining way to accept the
            // element.
            Wildcard openContentWildcard = machine.getOpenContentWildcard();
            if (openContentWildcard != null) {
                final SchemaType annotation;
                if (openContentWildcard.matches(fingerprint, true, getConfiguration(), type)) {
                    // Interleaved open content accepts a matching element anywhere and leaves
                    // `state` unchanged, so the content model resumes where it was.
                    if (machine.isOpenContentInterleaved()) {
                        annotation = processWildcardTerm(openContentWildcard, fingerprint, locationId);
                        super.startElement(elemName, annotation, locationId, properties);
                        return;
                    } else {
                        // Suffix open content accepts the element only after the model could
                        // already end. It then moves to SuffixState, and later error messages
                        // blame the suffix wildcard.
                        if (state.isFinalState()) {
                            state = SuffixState.getInstance();
                            annotation = processWildcardTerm(openContentWildcard, fingerprint, locationId);
                            super.startElement(elemName, annotation, locationId, properties);
                            return;
                        }
                    }
                }
            }
            // Reached when there is no transition and no open content accepts the element; it is
            // reported as cvc-complex-type 2.4.
            String message = supplyReasonForNonMatch(fingerprint);
            ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }

        // make the transition
        try {
            // `previousElement` is updated before the transition is attempted, so it names this
            // element even when makeTransition throws.
            previousElement = fingerprint;
            state = edge.makeTransition(state);
        } catch (ValidationException e) {
            // A failed transition is re-reported with the containing element's name prefixed,
            // while keeping the original locator and constraint reference.
            String message = e.getMessage();
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ve = new ValidationException(message);
            ve.setSourceLocator(e.getLocator());
            ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }

        // A term that is not an ElementDecl is treated as a Wildcard by the cast below.
        Term term = edge.getTerm();
        final SchemaType annotation;
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl)term;
            // create an element validator
            makeChildValidator(decl, fingerprint, locationId, 0);
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();
        } else {
            Wildcard card = (Wildcard)term;
            annotation = processWildcardTerm(card, fingerprint, locationId);
        }
        super.startElement(elemName, annotation, locationId, properties);
    }

    /**
     * Report the reason why this element name doesn't match up
     * @param fingerprint the fingerprint of the element that is out of turn, or -1
     * if the content ended before the content model was complete.
     * @return an error message giving details of why the element wasn't valid.
     */

    private String supplyReasonForNonMatch(int fingerprint) {
        // Builds the message in parts: an optional context prefix, a headline, then the first
        // specific explanation that applies. The `explained` flag suppresses the generic list of
        // allowed elements at the end.
        FastStringBuffer fsb = new FastStringBuffer(64);
        if (getContainingElement() != -1) {
            fsb.append("In content of " + getContainingElementName() + ": ");
        }

        boolean explained = false;
        // A fingerprint of -1 means the content ended early. If no child was ever seen, the
        // message is "Empty content is not allowed."; otherwise it is "The content is incomplete."
        if (fingerprint == -1) {
            if (previousElement == -1) {
                fsb.append("Empty content is not allowed. ");
            } else {
                fsb.append("The content is incomplete. ");
            }
        } else {
            if (state instanceof SuffixState) {
                fsb.append("The content model does not allow element " +
                        Err.wrap(getNamePool().getClarkName(fingerprint), Err.ELEMENT) +
                        " to appear after an element that matches the suffix open content wildcard. ");
                explained = true;
            } else {
                fsb.append("The content model does not allow element ");
                fsb.append(Err.wrap(getNamePool().getClarkName(fingerprint), Err.ELEMENT));
                if (previousElement == -1) {
                    fsb.append(" to appear as the first child. ");
                } else if (previousElement == fingerprint) {
                    // The same element appearing twice in a row gives "this many times" when its
                    // particle allows many occurrences, and "more than once" when it does not.
                    if (Cardinality.allowsMany(type.getElementParticleCardinality(fingerprint, false))) {
                        fsb.append(" to appear this many times. ");
                    } else {
                        fsb.append(" to appear more than once. ");
                    }
                    explained = true;       // avoid further noise in this situation
                } else {
                    fsb.append(" to appear immediately after element ");
                    fsb.append(Err.wrap(getNamePool().getClarkName(previousElement), Err.ELEMENT));
                    fsb.append(". ");
                }

                if (!explained) {
                    // The missing-element guess is tried only when the type declares a particle
                    // for this element somewhere.
                    if (type.getElementParticleType(fingerprint, false) != null) {

                        // See if the problem might be a missing child element
                        // (a common case). We'll assume this is the problem if
                        // - there is a transition from the current state for some element E
                        // - from the state reached by E there is a transition for this element

                        int omission = -1;
                        // For example, if the current state accepts `a`, and from the state after
                        // `a` the element `b` is accepted, then receiving `b` yields "It must be
                        // preceded by a".
                        IntHashSet possibleOmissions = new IntHashSet();
                        Iterator<Edge> edges = state.getEdges();
                        while (edges.hasNext()) {
                            Edge e = edges.next();
                            if (e.getParticle() instanceof ElementParticle) {
                                omission = e.getParticle().getFingerprint();
                                // The edge was found from this state, so looking up its transition
                                // again returns the same target.
                                AutomatonState s = state.getTransition(omission, type).getTargetState();
                                if (s.getTransition(fingerprint, type) != null) {
                                    possibleOmissions.add(omission);
                                }
                            }
                        }
                        if (!possibleOmissions.isEmpty()) {
                            // A hash set has no defined order, so the name picked as the example
                            // is arbitrary.
                            omission = possibleOmissions.getValues()[0];
                            // One candidate is named outright, more than five give a single
                            // example, and two to five are listed in full.
                            if (possibleOmissions.size() == 1) {
                                fsb.append("It must be preceded by " +
                                        Err.wrap(getNamePool().getClarkName(omission), Err.ELEMENT) + ". ");
                            } else if (possibleOmissions.size() > 5) {
                                fsb.append("It must be preceded by another element, for example " +
                                        Err.wrap(getNamePool().getClarkName(omission), Err.ELEMENT) + ". ");
                            } else {
                                fsb.append("It must be preceded by one of: ");
                                boolean first = true;
                                IntIterator ii = possibleOmissions.iterator();
                                while (ii.hasNext()) {
                                    int poss = ii.next();
                                    if (first == false) {
                                        fsb.append(", ");
                                    }
                                    // Candidates in the same namespace as the offending element
                                    // are shown by local name, and others by Clark name.
                                    if (getNamePool().getURI(poss).equals(getNamePool().getURI(fingerprint))) {
                                        fsb.append(Err.wrap(getNamePool().getLocalName(poss), Err.ELEMENT));
                                    } else {
                                        fsb.append(Err.wrap(getNamePool().getClarkName(poss), Err.ELEMENT));
                                    }
                                    first = false;
                                }
                                fsb.append(". ");
                            }
                            explained = true;
                        }
                    }
                }
                if (!explained) {
                    // element has the right local name but wrong namespace
                    Iterator<Edge> edges = state.getEdges();
                    while (edges.hasNext()) {
                        String foundLocal = getNamePool().getLocalName(fingerprint);
                        String foundURI = getNamePool().getURI(fingerprint);
                        Edge e = edges.next();
                        if (e.getParticle() instanceof ElementParticle) {
                            String local = ((ElementParticle)e.getParticle()).getName();
                            if (local.equals(foundLocal)) {
                                String uri = ((ElementParticle)e.getParticle()).getNamespaceURI();
                                fsb.append("The element is in " +
                                ("".equals(foundURI) ? "no namespace" : "namespace " + foundURI) +
                                " but it should be in " +
                                ("".equals(uri) ? "no namespace" : "namespace " + uri) + ". ");
                                explained = true;
                                break;
                            }
                        }
                    }
                }

                // Reaching this point does not set `explained`, so the open-content reason is
                // followed by the generic list below.
                if (!explained) {
                    // check the open content wildcard
                    Wildcard openContentWildcard = type.getOpenContentWildcard();
                    if (openContentWildcard != null) {
                        String s = openContentWildcard.reasonForNonMatch(fingerprint, true, getConfiguration(), type);
                        if (s != null) {
                            fsb.append("It does not match the open content wildcard: ");
                            fsb.append(s);
                        }
                    }
                }
            }
        }

        // As a fallback, lists what the current state would accept: element names first, then
        // wildcards.
        if (!explained) {

            // Collect the element names accepted by the state machine at this point
            Set<String> specificTransitions = new HashSet<>();
            int expected = -1;
            Set<String> specificURIs = new HashSet<>();
            String namespace = null;
            Iterator<Edge> ii = state.getEdges();
            while (ii.hasNext()) {
                Edge e = ii.next();
                if (e.getParticle() instanceof ElementParticle) {
                    // `expected` keeps the last element edge's name code. It is used only when
                    // exactly one distinct display name was collected.
                    expected = e.getParticle().getNameCode();
                    specificTransitions.add(((ElementParticle)e.getParticle()).getDisplayName());
                    namespace = ((ElementParticle)e.getParticle()).getNamespaceURI();
                    specificURIs.add(namespace);
                }
            }

            // Collect any wildcards accepted by the state machine at this point
            Set<Wildcard> wildcards = new HashSet<>();
            Iterator<Edge> ii1 = state.getEdges();
            while (ii1.hasNext()) {
                Edge e = ii1.next();
                if (e.getParticle() instanceof ElementWildcard) {
                    wildcards.add(((ElementWildcard)e.getParticle()).getWildcard());
                }
            }

            if (specificTransitions.isEmpty() && wildcards.isEmpty()) {
                fsb.append("No further elements are allowed at this point. ");
            } else {
                if (!specificTransitions.isEmpty()) {
                    if (specificTransitions.size() == 1) {
                        fsb.append("Expected ");
                        fsb.append(Err.wrap(getConfiguration().getNamePool().getClarkName(expected), Err.ELEMENT));
                        if (state.isFinalState()) {
                            fsb.append(" or nothing");
                        }
                        fsb.append(". ");
                    } else {
                        // When every expected element shares one namespace, the namespace is
                        // stated once and the prefixes are stripped from the display names.
                        boolean uniform = specificURIs.size() == 1;
                        fsb.append("The following elements would be valid here");
                        if (uniform) {
                            fsb.append(", all in ");
                            fsb.append("".equals(namespace) ? "no namespace" : "namespace " + namespace);
                        }
                        fsb.append(": ");
                        int i = 0;
                        for (String s : specificTransitions) {
                            // The list stops after ten names; with 13 names the loop appends ten
                            // of them and then ", and 3 others".
                            if (i >= 10) {
                                fsb.append(", and " + (specificTransitions.size() - 10) + " others");
                                break;
                            }
                            if (i++ > 0) {
                                fsb.append(", ");
                            }
                            if (uniform) {
                                int c = s.indexOf(':');
                                if (c < 0) {
                                    fsb.append(s);
                                } else {
                                    fsb.append(s.substring(c+1));
                                }
                            } else {
                                fsb.append(s);
                            }
                        }
                        if (state.isFinalState()) {
                            fsb.append(" (or nothing)");
                        }
                        fsb.append(". ");
                    }
                }
                // At the end of content a wildcard is offered as an alternative. For an unexpected
                // element, a single wildcard's own non-match reason is given instead.
                if (fingerprint == -1) {
                    if (!wildcards.isEmpty()) {
                        if (!specificTransitions.isEmpty()) {
                            fsb.append("Alternatively, an element that matches ");
                        } else {
                            fsb.append("Expected an element that matches ");
                        }
                        if (wildcards.size() == 1) {
                            fsb.append("the");
                        } else {
                            fsb.append("an");
                        }
                        fsb.append(" <xs:any> wildcard. ");
                    }
                } else {
                    if (wildcards.size() == 1) {
                        for (Wildcard w : wildcards) {
                            fsb.append("There is an <xs:any> wildcard, but it does not match: ");
                            fsb.append(w.reasonForNonMatch(fingerprint, true, getConfiguration(), type));
                        }
                    } else if (wildcards.size() > 1) {
                        fsb.append("There are several <xs:any> wildcards, but none of them match. ");
                    }
                }
            }
        }
        return fsb.toString();
    }

    /**
     * Chooses a type for a child of invalid content without reporting anything more. The element
     * goes straight to the next receiver rather than through super.startElement.
     */
    private void recover(NodeName elemName, int locationId, int properties) throws XPathException {
        // Recovering from an error: assign a context-determined type to the element if there is one.
        int fp = elemName.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
        // Uses the type that context alone gives this element, if the complex type defines one.
        SchemaType childType = type.getContextDeterminedTypeForElement(fp);
        if (childType != null) {
            // get a child validator for the type of the element.
            childValidator = makeValidator(null, fp, locationId, getValidationContext(), childType, 8,
                    getPipelineConfiguration(), nextReceiver);
        } else {
            // we've already recorded the error, so take whatever action is necessary to recover
            // and avoid reporting a second error. We choose to validate against the anyType in this
            // event.
            childType = AnyType.getInstance();
            // Falls back to an anyType validator, so the child's own content produces no second
            // error.
            childValidator = new AnyTypeValidator(nextReceiver);
        }
        nextReceiver.startElement(elemName, childType, locationId, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
    * Notify character data
    */

    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Called before any mode-specific handling of the text.
        noCharactersWhenNil(locationId);
        // In mixed content all text is both buffered, for the fixed-value and default checks, and
        // passed on unchanged.
        if (mixed) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
            nextReceiver.characters(chars, locationId, properties);
        } else {
            // In element-only content, whitespace is forwarded unless stripping is on.
            // Non-whitespace text is reported as cvc-complex-type 2.3 and is not forwarded.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                String message = "The content model for " + getContainingElementName() +
                        " does not allow character content";
                ValidationException ve = new ValidationException(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(ve, true, locationId);
            }
        }
    }

    @Override
    public void endElement() throws XPathException {

        // A nil element with a fixed value is an error, and this branch ends the element at once,
        // skipping the default and completeness checks.
        if (fixedValue != null) {
            if (isNil()) {
                String message = "Element " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            // With no buffered text, the fixed value is sent through characters, so the same mixed
            // or element-only rules apply to it.
            if (buffer == null || buffer.length() == 0) {
                characters(fixedValue, 0, 0);
            } else {
                // The comparison is an exact string match on the buffered text, with no whitespace
                // normalisation.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName() +
                            " differs from the fixed value defined in the schema. Fixed value is " +
                            Err.wrap(fixedValue, Err.VALUE) + ", actual value is " +
                            Err.wrap(buffer, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setSchemaType(type);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // A default is applied only to an element that is not nil, when no child element was
        // started and no text was buffered.
        if (defaultValue != null && !isNil() && !foundChildren && (buffer == null || buffer.length() == 0)) {
            characters(defaultValue, 0, 0);
        }
        // don't report an error if we've already complained about incorrect children
        if (!state.isFinalState() && !isNil() && !locallyInvalid) {
            String message = supplyReasonForNonMatch(-1);
            ValidationException ve = new ValidationException(message);
            ve.setSchemaType(type);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        // The end event is forwarded in every path that reaches here, whether or not an error was
        // reported.
        nextReceiver.endElement();
    }
}
