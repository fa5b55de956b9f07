package com.welromex.ptree;

/**
 * A reversible encoding of the text of text nodes and attribute values in a PTree file. The
 * PTreeWriter applies {@link #mangle} before writing a value, and a PTreeReader given an equal
 * mangler applies {@link #unmangle} after reading it, so that the value read back is the one
 * that was written.
 */

public interface TextMangler {

    /**
     * Encode a value for writing to a PTree file
     * @param in the value as it appears in the document
     * @return the encoded value, of the same length
     */

    CharSequence mangle(CharSequence in);

    /**
     * Decode a value read from a PTree file
     * @param in the encoded value
     * @return the value as it appeared in the document
     */

    CharSequence unmangle(CharSequence in);
}
