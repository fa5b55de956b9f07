package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleContent element within xs:complexType: the complex type has simple content, derived
 * by the xs:restriction or xs:extension child.
 */

public class XSDSimpleContent extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    /**
     * The content is an optional annotation followed by exactly one restriction or extension.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    /**
     * From state 0, an annotation moves to state 1 and a restriction or extension moves to state
     * 2. State 2 accepts nothing, so a second derivation child is rejected.
     */
    private static final int[] state0terms = {StandardNames.XS_ANNOTATION, StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION};
    private static final int[] state0targets = {1, 2, 2};
    private static final int[] state1terms = {StandardNames.XS_RESTRICTION, StandardNames.XS_EXTENSION};
    private static final int[] state1targets = {2, 2};
    private static final int[] state2terms = {};
    private static final int[] state2targets = {};
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 2 is final, so an empty xs:simpleContent, or one holding only an annotation,
     * fails the content model check.
     */
    protected boolean isFinalState(int state) {
        return state == 2;
    }
}
