/*
 * Turns an xs:any element into an ElementWildcard. prepareAttributes fills in its namespace
 * constraints, occurrence bounds and processContents mode from the attributes. validate rejects
 * the notNamespace and notQName attributes unless the compiler's language version is 11.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDAny extends AnnotationParent {

    private ElementWildcard wildcard = null;

    /**
     * Process the attributes of the xs:any element
     *
     * @throws SchemaException
     */
    public void prepareAttributes() throws SchemaException {
        wildcard = new ElementWildcard(getSchema().getConfiguration());
        wildcard.setLocator(this);

        AttributeCollection atts = getAttributeList();
        // Inside xs:openContent or xs:defaultOpenContent the wildcard takes no occurrence bounds,
        // so minOccurs and maxOccurs are not allowed there.
        if (getParent() instanceof XSDDefaultOpenContent || getParent() instanceof XSDOpenContent) {
            String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents"};
            allowAttributes(atts, allowed);
        }

        checkMutuallyExclusiveAttributes("namespace", "notNamespace");
        String attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard.getWildcard());
        }

        attValue = atts.getValue("", "maxOccurs");
        if (attValue != null) {
            int max = processMaxOccurs(attValue);
            wildcard.setMaxOccurs(max);
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            int minOccurs = processMinOccurs(attValue);
            wildcard.setMinOccurs(minOccurs);
        }
        // The bounds are compared after both attributes are read, using the wildcard's own values
        // when one is absent, and -1 means no upper limit: minOccurs="3" with maxOccurs="2" is an
        // error, while a maxOccurs of -1 never is.
        int maxOccurs = wildcard.getMaxOccurs();
        if (maxOccurs != -1 && wildcard.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }
        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            // Only lax, skip and strict are accepted, and the text is stored on the wildcard as
            // written.
            if (isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // Only language version 11 allows these attributes.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != 11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
        if (getAttributeValue("", "notQName") != null && compiler.getLanguageVersion() != 11) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

    /**
     * Case-sensitive match against the three processContents values.
     */
    protected static boolean isProcessName(String name) {
        return "lax".equals(name) || "skip".equals(name) || "strict".equals(name);
    }


}
