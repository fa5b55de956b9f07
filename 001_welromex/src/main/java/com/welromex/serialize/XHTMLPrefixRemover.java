package com.welromex.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * A filter for XHTML 5 output: an element in the XHTML, SVG or MathML namespace that has a
 * prefix is renamed to the same name with no prefix, so that it is written in the default
 * namespace. The NamespaceReducer that follows it in the pipeline declares the default namespace
 * where it is needed.
 */

public class XHTMLPrefixRemover extends ProxyReceiver {

    public XHTMLPrefixRemover(Receiver next) {
        super(next);
    }

    /**
     * Notify the start of an element, dropping the prefix of an XHTML, SVG or MathML element name
     */

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // Unprefixed elements and elements in other namespaces keep their name unchanged. Only
        // element names are changed by this filter.
        if (elemName.getPrefix().length() != 0 && isSpecial(elemName.getURI())) {
            // The URI and local part are kept, so h:p in the XHTML namespace becomes p in the same
            // namespace.
            elemName = new FingerprintedQName("", elemName.getURI(), elemName.getLocalPart());
        }
        // a renamed element has an undeclared namespace, and its children may rely on the default
        // namespace it replaced: the reducer must declare each element's namespace
        properties &= ~ReceiverOptions.NAMESPACE_OK;
        // The flag is cleared for every element, renamed or not, before it is passed on.
        nextReceiver.startElement(elemName, typeCode, locationId, properties);
    }

    private static boolean isSpecial(String uri) {
        return uri.equals(NamespaceConstant.XHTML) || uri.equals(NamespaceConstant.SVG) ||
                uri.equals(NamespaceConstant.MATHML);
    }
}
