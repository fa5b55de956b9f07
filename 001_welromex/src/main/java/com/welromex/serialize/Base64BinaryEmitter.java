package com.welromex.serialize;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * An Emitter for the saxon:base64Binary serialization method: the character data of the result
 * is read as base64 and the decoded bytes are written to the output stream. Markup is ignored.
 */

public class Base64BinaryEmitter extends BinaryEmitter {

    /**
     * Decode the content of a text node as base64.
     * @param value the base64 characters (whitespace is allowed, as in xs:base64Binary)
     * @return the decoded octets
     * @throws XPathException if the value is not valid base64
     */

    protected byte[] textNodeToBinary(CharSequence value) throws XPathException {
        // Base64BinaryValue parses the whole lexical form first, so malformed input fails here as
        // an XPathException and no bytes are returned for this text node.
        return new Base64BinaryValue(value).getBinaryValue();
    }
}
