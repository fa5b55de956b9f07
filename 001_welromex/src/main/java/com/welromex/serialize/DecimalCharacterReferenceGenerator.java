package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;

/**
 * Writes characters as decimal references; for example, charval 233 becomes "&#233;". A single
 * shared instance is used because it holds no state.
 */
public class DecimalCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final DecimalCharacterReferenceGenerator THE_INSTANCE = new DecimalCharacterReferenceGenerator();

    private DecimalCharacterReferenceGenerator() {}

    /**
     * Output the representation of a character as a numeric character reference
     * @param charval the character to be encoded
     * @param writer the writer for the output
     * @throws java.io.IOException if an error occurs writing the output
     */

    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        writer.write("&#");
        writer.write(Integer.toString(charval));
        writer.write(';');
    }
}
