package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.trans.ConfigurationReader;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A ConfigurationReader reads a Saxon configuration file (a.k.a. "configuration document" or
 * "configuration element"), and changes the Configuration state accordingly. This class
 * is used internally and is not part of the public Saxon API.
 */

public class ConfigurationReaderPE extends ConfigurationReader {

    private ClassLoader classLoader = null;

    /**
     * Set the ClassLoader to be used for dynamic loading of the configuration, and for dynamic
     * loading of other classes used within the configuration.
     * @param classLoader the ClassLoader to be used
     */

    @Override
    public void setClassLoader(ClassLoader classLoader) {
        super.setClassLoader(classLoader);
        this.classLoader = classLoader;
    }

    /**
     * Read the start of an element. For the outermost configuration element, the open-source
     * reader makes a configuration of the edition named in its edition attribute, but knows the
     * PE and EE configurations by class names that are not this layer's; so for edition PE or EE
     * the configuration it made is replaced by this layer's ProfessionalConfiguration or
     * EnterpriseConfiguration (loaded by name).
     */

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The configuration is made at the outermost element, so it is still null there.
        boolean outermost = (config == null);
        String edition = atts.getValue("edition");
        if (outermost && NamespaceConstant.SAXON_CONFIGURATION.equals(uri) &&
                ("PE".equals(edition) || "EE".equals(edition))) {
            AttributesImpl heAtts = new AttributesImpl(atts);
            heAtts.setValue(heAtts.getIndex("edition"), "HE");
            super.startElement(uri, localName, qName, heAtts);
            config = ProfessionalConfiguration.makeProfessionalConfiguration(classLoader,
                    "PE".equals(edition) ? "com.welromex.config.ProfessionalConfiguration"
                            : "com.welromex.config.EnterpriseConfiguration");
            config.getDynamicLoader().setClassLoader(classLoader);
        } else {
            super.startElement(uri, localName, qName, atts);
        }
    }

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
