package com.welromex.serialize;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;

/**
 * The XQueryEmitter is an Emitter for the saxon:xquery serialization method. Its output is XML
 * that can be used as a direct element constructor in an XQuery query: in addition to the
 * escaping done by the XML method, curly braces in text and in attribute values are doubled,
 * so that they are not read as enclosed expressions.
 */

public class XQueryEmitter extends XMLEmitter {

    /**
     * Character data: braces are doubled before the text is escaped and written
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // The braces are doubled before XMLEmitter applies its own escaping to the text.
        super.characters(doubleBraces(chars), locationId, properties);
    }

    /**
     * Write an attribute: braces in the value are doubled before it is escaped and written
     */

    protected void writeAttribute(NodeName elCode, String attname, CharSequence value, int properties) throws XPathException {
        super.writeAttribute(elCode, attname, doubleBraces(value), properties);
    }

    private static CharSequence doubleBraces(CharSequence in) {
        String s = in.toString();
        // Text with no braces is returned as the same object, with no copy made.
        if (s.indexOf('{') < 0 && s.indexOf('}') < 0) {
            return in;
        }
        // Each brace is doubled on its own, so "a{b}" becomes "a{{b}}". The second replace only
        // looks for '}', so the braces added by the first are not touched.
        return s.replace("{", "{{").replace("}", "}}");
    }
}
