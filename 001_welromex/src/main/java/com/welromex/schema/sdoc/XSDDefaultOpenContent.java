/*
 * Reads the appliesToEmpty and mode attributes of an xs:defaultOpenContent element, checks its
 * children, and records the xs:any wildcard on the schema as the default open content.
 * prepareAttributes fills the two fields, and validate reads them, so prepareAttributes must run
 * first. The children are checked against a small state table in which an optional annotation is
 * followed by exactly one xs:any.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * XSDDefaultOpenContent represents the xs:defaultOpenContent element in XSD 1.1
 */
public class XSDDefaultOpenContent extends AnnotationParent {

    @Override
    public void prepareAttributes() throws SchemaException{
        // The element is reported under language version 10, but its attributes are still
        // processed.
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
            error("The xs:defaultOpenContent element requires XSD 1.1 to be enabled");
        }
        String attValue;
        AttributeCollection atts = getAttributeList();

        String[] allowed = {"appliesToEmpty", "id", "mode"};
        allowAttributes(atts, allowed);

        processId();

        attValue = atts.getValue("", "appliesToEmpty");
        if (attValue != null) {
            appliesToEmpty = parseBooleanAttribute("appliesToEmpty", attValue);
        }

        // The value is trimmed, so " suffix " is accepted. Any other value is reported and mode
        // keeps its default of interleave.
        attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") || attValue.equals("suffix")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix'");
            }
        }
    }

    /**
     * These defaults apply when the attributes are absent.
     */
    private boolean appliesToEmpty = false;
    private String mode = "interleave";

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content model is checked before the loop, so the loop only has to find the xs:any
        // child.
        checkContentModel(stateTerms, stateTargets, false);

        AxisIterator iter = iterateAxis(AxisInfo.CHILD); // child axis
        NodeInfo p;
        while ((p = iter.next()) != null) {
            int fp = p.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANY: // xs:any
                    Wildcard w = ((XSDAny) p).getElementWildcard().getWildcard();
                    getXSDSchema().setDefaultOpenContent(w, mode, appliesToEmpty);
                    break;
                // other cases none
            }
        }
    }

   // Content model state machine: terms are element fingerprints (579 = xs:any, 578 = xs:annotation)
   private static final int[] state0terms = {
       StandardNames.XS_ANY,
       StandardNames.XS_ANNOTATION};

    /**
     * State 0 goes to 1 on xs:any and to 2 on xs:annotation, and state 2 goes to 1 on xs:any. For
     * example, annotation then any runs 0→2→1.
     */
    static private final int state0targets[] = {
       1,
       2};

    /**
     * State 1 has no exits, so any child after the xs:any fails the check.
     */
    static private final int state1terms[] = {};
    static private final int state1targets[] = {};

    static private final int state2terms[] = {
       StandardNames.XS_ANY
       };
    static private final int state2targets[] = {
       1
    };

    static private final int[][] stateTerms = {
        state0terms, state1terms, state2terms
    };
    static private final int[][] stateTargets = {
        state0targets, state1targets, state2targets
    };

    @Override
    protected boolean isFinalState(int state){
        // Only state 1 is final, so content made up of nothing or of an annotation alone ends in
        // state 0 or 2 and fails the check.
        return (state == 1);
    }

}
