package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityConstraintReference;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Unique;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * Prepare a key, keyref or unique element in the schema
 */

public class XSDIdentityConstraint extends SchemaElement {

    private boolean isRef = false;
    private int constraintName;
    private IdentityConstraint identityConstraint = null;

    /**
     * Process the attribute list for the element declaration element
     * @throws SchemaException if an error is found in the schema
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Fingerprint 600 is keyref per its comment; only keyref may carry refer.
        if (getFingerprint() == StandardNames.XS_KEYREF) { // keyref
            String[] allowed = {"id", "name", "ref", "refer"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "name", "ref"};
            allowAttributes(atts, allowed);
        }

        processId();

        checkMutuallyExclusiveAttributes("ref", "name");
        checkMutuallyExclusiveAttributes("ref", "refer");

        String refAtt = atts.getValue("", "ref");
        int nameCode;
        String name;

        // A ref form only records the referenced name; no constraint object is built and none is
        // registered.
        if (refAtt != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The @ref attribute cannot be used on an integrity constraint unless XSD 1.1 is enabled");
            }
            nameCode = getFingerprint(refAtt, 0);
            isRef = true;
        } else {

            name = atts.getValue("", "name");
            if (name == null) {
                missingAttribute("name");
                // A made-up name lets processing continue after the missing name is reported.
                name = "saxon-error-" + getLocalPart() + "-name";

            }
            nameCode = getNameCode(name, 1);

            int referFingerprint;
            if (getFingerprint() == StandardNames.XS_KEYREF) { // keyref
                // identify the Key to which this keyref refers
                String referAtt = atts.getValue("", "refer");
                if (referAtt == null){
                    missingAttribute("refer");
                    // Without refer, no KeyRef is created. identityConstraint stays null, so
                    // postValidate does nothing and getIdentityConstraint returns null.
                    return;
                }
                try {
                    referFingerprint = getFingerprint(referAtt, 0);
                } catch (SchemaException err) {
                    // An unresolvable refer is replaced by a name that no key is expected to have,
                    // so the keyref can still be built and the error is reported.
                    referFingerprint = getNamePool().allocate("", "http://saxon.sf.net/", "_nonexistent_key_definition_");
                    error(err.getMessage());
                }
                identityConstraint = new KeyRef(referFingerprint);
            } else if (getFingerprint() == StandardNames.XS_UNIQUE) { // unique
                identityConstraint = new Unique();
            } else {
                identityConstraint = new Key();
            }

            PreparedSchema schema = getSchema();

            identityConstraint.setConfiguration((EnterpriseConfiguration)getConfiguration());
            identityConstraint.setLocator(this);
            identityConstraint.setNameCode(nameCode);
            // Masking nameCode keeps the low 20 bits, which are used as the fingerprint key. The
            // duplicate check must run before addIdentityConstraint, or it would find the new
            // entry.
            if (schema.getIdentityConstraint(nameCode & NamePool.FP_MASK) != null) {
                duplicate("identity constraint", name);
            }
            schema.addIdentityConstraint(identityConstraint);
        }
        // Set for both forms; this is the fingerprint that getIdentityConstraint and
        // getConstraintFingerprint use.
        constraintName = nameCode & NamePool.FP_MASK;
    }

    /**
     * Determine if the element is a reference to another IdentityConstraint
     * @return true if it is a reference
     */
    
    public boolean isReference() {
        return isRef;
    }
    
    /**
     * Get the IdentityConstraintReference for the element
     * @return The IdentityConstraintReference
     */

    public IdentityConstraintReference getIdentityConstraint() {
        // A ref form returns an untargeted reference to be resolved by name. A definition is
        // targeted at its own constraint, or null if none was built.
        IdentityConstraintReference ref = new IdentityConstraintReference(constraintName, getFingerprint(), (EnterpriseConfiguration)getConfiguration(), this);
        if (isRef) {
            return ref;
        } else {
            if (identityConstraint ==null) {
                return null;
            }
            ref.setTarget(identityConstraint);
        }
        return ref;
    }

    /**
     * Get the fingerprint of the referenced IdentityConstraint
     * @return the fingerprint
     */
    
    public int getConstraintFingerprint() {
        return constraintName;
    }

    /**
     * Validate this top-level element and all its children, recursively
     *
     * @param compiler
     * @throws SchemaException if validation fails
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION: // annotation
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    // Order is annotation?, selector, field+; selector must be unique and come
                    // before any field.
                    if (foundSelector || foundField) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XS_FIELD: // field
                    foundField = true;
                    break;
                case StandardNames.XS_SELECTOR: // selector
                    if (foundField) {
                        mustPrecede("selector", "field");
                    }
                    if (foundSelector) {
                        duplicateElement("selector");
                    }
                    foundSelector = true;
                    break;
                default:
                    illegalElement(child);
            }
        }
        // A ref form must have no selector or field. A definition must have both.
        if (isRef) {
            if (foundSelector) {
                mutuallyExclusiveElementAndAttribute("selector", "ref");                
            }
            if (foundField) {
                mutuallyExclusiveElementAndAttribute("field", "ref");                
            }
        } else {
            if (!foundSelector) {
                missingChildElement("selector");
            }
            if (!foundField) {
                missingChildElement("field");
            }
        }
    }

    /**
     * Validate this element and its children (recursively) after the whole schema tree has been built.
     * For things like referential integrity that need to be checked across the whole tree
     *
     * @param compiler
     * @throws SchemaException if post-validation fails
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Nothing is attached for ref forms or keyrefs missing refer. Fields are added in document
        // order.
        if (identityConstraint == null) {
            return;
        }
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            switch (child.getFingerprint()){
                case StandardNames.XS_SELECTOR: // selector
                    IdentitySelector selector = ((XSDFieldOrSelector)child).getIdentitySelector();
                    identityConstraint.setSelector(selector);
                    break;
                case StandardNames.XS_FIELD: // field
                    IdentityField field = ((XSDFieldOrSelector)child).getIdentityField();
                    identityConstraint.addField(field);
                    break;
                default:
            }

        }    
    }    


}
