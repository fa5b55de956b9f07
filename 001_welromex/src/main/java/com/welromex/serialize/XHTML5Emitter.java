package com.welromex.serialize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

/**
 * XHTML5Emitter is an Emitter that generates XHTML 5 output (the xhtml method with
 * html-version 5). It is the same as XMLEmitter except that the HTML 5 void elements in the
 * XHTML namespace are written as &lt;br /&gt;, other empty elements as &lt;p&gt;&lt;/p&gt;, and a
 * &lt;!DOCTYPE html&gt; declaration is written when no doctype-system is given.
 */

public class XHTML5Emitter extends XMLEmitter {

    /**
     * The HTML 5 void elements: those that have no end tag
     */

    private static Set<String> emptyTags5 = new HashSet<String>(31);

    /**
     * Matched by exact local name, so the lookup is case-sensitive: "BR" in the XHTML namespace is
     * not treated as void.
     */
    private static String[] emptyTagNames5 = {
            "area", "base", "basefont", "br", "col", "command", "embed", "frame", "hr", "img", "input",
            "isindex", "keygen", "link", "meta", "param", "source", "track", "wbr"
    };

    static {
        Collections.addAll(emptyTags5, emptyTagNames5);
    }

    /**
     * Only elements in the XHTML namespace can be void; a br in no namespace or in another
     * namespace gets an end tag.
     */
    private boolean isRecognizedHtmlElement(NodeName name) {
        return name.isInNamespace(NamespaceConstant.XHTML);
    }

    /**
     * Close an empty element tag: a void element gets " /&gt;", any other element an end tag.
     */

    protected String emptyElementTagCloser(String displayName, NodeName name) {
        // A non-void element such as an empty p is written <p></p>, because HTML parsers do not
        // treat "/>" as closing a non-void element.
        if (isRecognizedHtmlElement(name) && emptyTags5.contains(name.getLocalPart())) {
            return " />";
        } else {
            return "></" + displayName + '>';
        }
    }

    /**
     * A DOCTYPE declaration is written even when there is no doctype-system.
     */

    protected boolean writeDocTypeWithNullSystemId() {
        return true;
    }

    /**
     * Output the document type declaration. With neither a system nor a public identifier, this
     * is the HTML 5 form &lt;!DOCTYPE html&gt;.
     */

    protected void writeDocType(NodeName name, String displayName, String systemId, String publicId) throws XPathException {
        // The short form is used only when both identifiers are absent; a public identifier alone
        // still goes through XMLEmitter.
        if (systemId == null && publicId == null) {
            try {
                // after an XML declaration, the doctype goes on a new line unless the indenter
                // has already started one
                if (declarationIsWritten && !"yes".equals(outputProperties.getProperty(OutputKeys.INDENT))) {
                    writer.write("\n");
                }
                // The newline after the doctype is written whatever the indent setting.
                writer.write("<!DOCTYPE html>\n");
            } catch (java.io.IOException err) {
                // The IOException is wrapped so that callers see only XPathException, with the
                // output's system id in the message.
                throw new XPathException("Failure writing to " + getSystemId(), err);
            }
        } else {
            super.writeDocType(name, displayName, systemId, publicId);
        }
    }
}
