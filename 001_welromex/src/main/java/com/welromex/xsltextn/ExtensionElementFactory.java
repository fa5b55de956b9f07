package com.welromex.xsltextn;

/**
 * Interface ExtensionElementFactory. A class that implements this interface is registered
 * against a namespace URI (see ProfessionalConfiguration.setExtensionElementNamespace, or the
 * extensionElement element of a configuration file), and is used to find the class that
 * implements each extension instruction in that namespace.
 */

public interface ExtensionElementFactory {

    /**
     * Identify the class that implements a given extension element.
     * @param localname the local name of the extension element
     * @return a subclass of net.sf.saxon.style.StyleElement with a public no-argument constructor,
     * used to represent the element on the stylesheet tree; or null if the local name is not
     * a known extension element in this namespace
     */

    public Class getExtensionClass(String localname);

}
