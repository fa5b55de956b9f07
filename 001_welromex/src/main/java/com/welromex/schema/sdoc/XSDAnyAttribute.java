package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:anyAttribute element: an attribute wildcard within a complex type, an extension or
 * restriction, or an attribute group.
 */

public class XSDAnyAttribute extends AnnotationParent {

    private AttributeWildcard wildcard;

    /**
     * The AttributeWildcard is created only after every attribute has been read, so getWildcard
     * returns null until this method has run.
     */
    public void prepareAttributes() throws SchemaException {
        Wildcard w = new Wildcard();
        w.setConfiguration((EnterpriseConfiguration) getConfiguration());
        w.setLocator(this);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "notNamespace", "notQName", "processContents"};
        allowAttributes(atts, allowed);
        // namespace and notNamespace both set the namespace constraint of the same wildcard, so at
        // most one of them may be given.
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");

        String attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, w);
        }
        attValue = atts.getValue("", "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, w);
        }
        attValue = atts.getValue("", "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, w);
        }
        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            if (XSDAny.isProcessName(attValue)) {
                w.setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, "Must be 'strict', 'lax' or 'skip'");
            }
        }
        processId();
        wildcard = new AttributeWildcard(w);
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        super.validate(compiler);
        // notNamespace and notQName are accepted while attributes are prepared, and only rejected
        // here because the language version is known only from the compiler. Any version other
        // than 11 counts as not XSD 1.1.
        if (getAttributeValue("", "notNamespace") != null && compiler.getLanguageVersion() != 11) {
            error("The notNamespace attribute requires XSD 1.1 to be enabled");
        }
        if (getAttributeValue("", "notQName") != null && compiler.getLanguageVersion() != 11) {
            error("The notQName attribute requires XSD 1.1 to be enabled");
        }
    }

    /**
     * Get the attribute wildcard defined by this element
     * @return the attribute wildcard
     */

    public AttributeWildcard getWildcard() {
        return wildcard;
    }
}
