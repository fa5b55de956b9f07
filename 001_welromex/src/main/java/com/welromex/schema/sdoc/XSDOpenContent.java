package com.welromex.schema.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * xs:openContent elemement in xs:complexType
 */

public class XSDOpenContent extends AnnotationParent {

    private String mode = "interleave";
    private ElementWildcard wildcard;

    /**
    * Prepare attributes of this node
    */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "mode"};
        allowAttributes(atts, allowed);
        processId();

        // The value is trimmed before comparison, so surrounding whitespace is accepted; an
        // invalid value keeps the default "interleave".
        String attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") || attValue.equals("suffix") || attValue.equals("none")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix' or 'none");
            }
        }
    }

    /**
     * Validate this component
     */

    public void validate(SchemaCompiler manager) throws SchemaException {
        // The state tables check child order: state 0 takes annotation to state 1 or any to state
        // 2, state 1 takes only any, and state 2 takes nothing more.
        checkContentModel(stateTerms, stateTargets, false);

        // iterate over the child axis
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_ANNOTATION: // xs:annotation
                    break;

                case StandardNames.XS_ANY: // xs:any
                    if ("none".equals(mode)) {
                        error("When mode='none', the <xs:openContent> element must not have an <xs:any> child element");
                    } else {
                        wildcard = ((XSDAny)child).getElementWildcard();
                    }
                    break;

                default:
                    // no action
                    break;
            }
        }
        // After reporting the missing wildcard, the mode is forced to "none", so getMode and
        // getElementWildcard still agree: a null wildcard goes with mode "none".
        if (wildcard == null && !"none".equals(mode)) {
            error("Except when mode='none', the <xs:openContent> element must have an <xs:any> child element");
            mode = "none";
        }
    }

    // Content model state tables: an optional xs:annotation followed by an optional xs:any

    private static final int[] state0terms = {
            StandardNames.XS_ANNOTATION,
            StandardNames.XS_ANY
           };

    private static final int[] state0targets = {
            1,
            2
    };

    private static final int[] state1terms = {
            StandardNames.XS_ANY
    };

    private static final int[] state1targets = {
            2
    };

    private static final int[] state2terms = {
    };

    private static final int[] state2targets = {
    };

    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets
    };

    /**
     * Determine whether the state is a final state: that is, whether a node is allowed to be
     * in this state at the end of a sequence of children. For example, a node with two mandatory
     * children is not in the final state after reading only one child.
     * @param state The state in question.
     * @return true if the state is a final state.
     */
    protected boolean isFinalState(int state) {
        // Every state is final because both children are optional.
        return (state==0 || state==1 || state == 2);

    }

    /**
     * Get the mode attribute
     * @return "suffix", "interleave" or "none"
     */

    public String getMode() {
        return mode;
    }

    /**
     * Get the element wildcard defined as a child of this element
     * @return the wildcard, unless mode=none in which case the value is null
     */

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

}
