package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;

/**
 * A ConfigurationReader reads a Saxon configuration file (a.k.a. "configuration document" or
 * "configuration element"), and changes the Configuration state accordingly. This class
 * is used internally and is not part of the public Saxon API.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    /**
     * Add an extension element namespace
     *
     * @param attributes the attributes of the element
     */

    @Override
    protected void readExtensionElement(Attributes attributes) {
        // Reads only attributes in no namespace. An empty value counts as absent, so an element
        // missing either attribute is ignored without any error.
        String namespace = null;
        String className = null;
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getURI(i).length() == 0) {
                String attName = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                if ("namespace".equals(attName)) {
                    if (value.length() > 0) {
                        namespace = value;
                    }
                }
                if ("factory".equals(attName)) {
                    if (value.length() > 0) {
                        className = value;
                    }
                }
            }
        }
        if (namespace != null && className != null) {
            // This assumes the configuration is a ProfessionalConfiguration. A failure is reported
            // against the factory class, naming ExtensionElementFactory as the expected type.
            try {
                ((ProfessionalConfiguration) config).setExtensionElementNamespace(namespace, className);
            } catch (XPathException e) {
                errorClass("extensionElement", null, className, ExtensionElementFactory.class, e);
            }
        }
    }
}
