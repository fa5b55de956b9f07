package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * An xs:complexContent element within xs:complexType: it holds the xs:restriction or xs:extension
 * that derives the type, and may say whether the content is mixed.
 */

public class XSDComplexContent extends SchemaElement {

    /**
     * The value of the mixed attribute; null when it is absent, so that the containing complex type
     * can tell "not specified" apart from "false"
     */
    private Boolean mixed = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        // Surrounding whitespace is removed before the boolean is parsed. When the attribute is
        // absent, mixed stays null rather than false.
        String mixedAtt = Whitespace.trim(atts.getValue("", "mixed"));
        if (mixedAtt != null) {
            mixed = parseBooleanAttribute("mixed", mixedAtt);
        }
    }

    /**
     * Get the value of the mixed attribute
     * @return the value, or null if the attribute is absent
     */

    public Boolean getMixedAttribute() {
        return mixed;
    }

    /**
     * The content is an optional annotation followed by exactly one restriction or extension.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    /**
     * This is a state machine: terms[i] names the element allowed in a state and targets[i] is the
     * state it leads to, so both arrays in a pair must keep the same length and order. State 0 is
     * the start, state 1 follows an annotation, and state 2 follows the restriction or extension.
     * For example, annotation then extension goes 0 to 1 to 2 and is accepted. An annotation alone
     * stops in state 1, and empty content stops in state 0; both are rejected.
     */
    private static final int[] state0terms = {StandardNames.XS_ANNOTATION, StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION};
    private static final int[] state0targets = {1, 2, 2};
    private static final int[] state1terms = {StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION};
    private static final int[] state1targets = {2, 2};
    /**
     * Once in state 2 no further child is allowed, so a second restriction or extension is an
     * error.
     */
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 2, reached through exactly one restriction or extension, ends an acceptable
     * content model.
     */
    protected boolean isFinalState(int state) {
        return state == 2;
    }
}
