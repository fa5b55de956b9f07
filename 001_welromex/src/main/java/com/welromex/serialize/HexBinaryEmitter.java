package com.welromex.serialize;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.HexBinaryValue;

/**
 * An Emitter for the saxon:hexBinary serialization method: the character data of the result
 * is read as pairs of hexadecimal digits and the decoded bytes are written to the output
 * stream. Markup is ignored.
 */

public class HexBinaryEmitter extends BinaryEmitter {

    /**
     * Decode the content of a text node as hexBinary.
     * @param value the hexadecimal digits (an even number of them; leading and trailing
     *              whitespace is ignored)
     * @return the decoded octets
     * @throws XPathException if the value is not valid hexBinary
     */

    protected byte[] textNodeToBinary(CharSequence value) throws XPathException {
        // HexBinaryValue checks the digits and their even count, so invalid input fails here as an
        // XPathException before any bytes are returned.
        return new HexBinaryValue(value).getBinaryValue();
    }
}
