/*
 * Builds a Notation object from an xs:notation element. prepareAttributes creates the notation,
 * gives it a name code and copies the public and system identifiers onto it, reporting missing or
 * invalid values. getNotation returns null until prepareAttributes has run.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Handling for xs:notation elements
 */


public class XSDNotation extends AnnotationParent {

    private Notation notation;

    /**
     * Create an XSDNotation object corresponding to an xs:notation element
     */

    public XSDNotation() {    }

    /**
     * Prepare attributes of this node
     */

    public void prepareAttributes() throws SchemaException {
		notation = new Notation(getSchema().getConfiguration(), this);
        AttributeCollection atts = getAttributeList();

        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        processId();

        String name = atts.getValue("", "name");
        int nc;
        if (name == null) {
            missingAttribute("name");
            // A missing name is replaced by a generated one so that a name code can still be
            // assigned and processing continues.
            name = "unnamed-notation-" + hashCode();
        }
        try {
            nc = getNameCode(name, 1);
        } catch (SchemaException err) {
            error(err.getMessage());
            // fall back to a fixed name code
            nc = StandardNames.XS_INVALID_NAME;
        }
        notation.setNameCode(nc);

        String publicAtt = atts.getValue("", "public");
        if (publicAtt != null) {
            notation.setNotationPublicId(publicAtt);
        }

        String systemAtt = atts.getValue("", "system");
        if (systemAtt != null) {
            notation.setNotationSystemId(systemAtt);
        }

        // Either identifier alone is enough; the error arises only when both are absent.
        if (publicAtt == null && systemAtt == null) {
            error("A notation must have either a public identifier or a system identifier");
        }
    }

    /**
     * Get the Notation associated with this XSDNotation
     */

    public Notation getNotation() {
        return notation;
    }
}
