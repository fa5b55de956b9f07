package com.welromex.ptree;

/**
 * A TextMangler that hides the text of a packaged stylesheet from casual reading. Each
 * character is combined by exclusive-or with a mask of five bits taken from the key and the
 * position of the character in the value: the mask for position i is (key + i) &amp; 0x1F.
 * Applying the same mask again restores the character, so mangle and unmangle are the same
 * operation. Because only the low five bits change, every character stays within its aligned
 * block of 32 code points: a high surrogate stays a high surrogate and a low surrogate a low
 * one, so surrogate pairs are preserved. The writer and the reader must use the same key
 * (StylesheetPackager and PackageURIResolver both use 92).
 */

public class TextObfuscator implements TextMangler {

    private int key;

    /**
     * Create a TextObfuscator
     * @param key the key that fixes the masks; the reader must use the key the writer used
     */

    public TextObfuscator(int key) {
        this.key = key;
    }

    public CharSequence mangle(CharSequence in) {
        return flip(in);
    }

    public CharSequence unmangle(CharSequence in) {
        return flip(in);
    }

    /**
     * Its own inverse for any key: x ^ m ^ m = x, so flip(flip(s)) equals s.
     */
    private CharSequence flip(CharSequence in) {
        int len = in.length();
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            // With key 3, position 0 gets mask 3 and position 30 gets (33 & 31) = 1, so 'a' (0x61)
            // at position 0 becomes 'b' (0x62). The length never changes.
            out[i] = (char) (in.charAt(i) ^ ((key + i) & 0x1F));
        }
        return new String(out);
    }
}
