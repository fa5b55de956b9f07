// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Dutch numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for Dutch: numbers and ordinals in words, month and day names
 */

public class Numberer_nl extends LocalizedNumberer {

    private static final String[] units = {
        "", "een", "twee", "drie", "vier", "vijf", "zes", "zeven", "acht", "negen",
        "tien", "elf", "twaalf", "dertien", "veertien", "vijftien", "zestien",
        "zeventien", "achttien", "negentien"};

    private static final String[] tens = {
        "", "tien", "twintig", "dertig", "veertig", "vijftig",
        "zestig", "zeventig", "tachtig", "negentig"};

    private static final String[] ordinalUnits = {
        "", "eerste", "tweede", "derde", "vierde", "vijfde", "zesde", "zevende", "achtste", "negende",
        "tiende", "elfde", "twaalfde", "dertiende", "veertiende", "vijftiende", "zestiende",
        "zeventiende", "achttiende", "negentiende"};

    private static final String[] months = {
        "Januari", "Februari", "Maart", "April", "Mei", "Juni",
        "Juli", "Augustus", "September", "Oktober", "November", "December"};

    private static final String[] days = {
        "Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag", "Zaterdag", "Zondag"};

    public Numberer_nl() {
        super("nul", months, days);
    }

    /**
     * Show a number in words, for example "tweeëntwintig"
     */

    public String toWords(long number) {
        if (number >= 1000000000) {
            return largeNumberWords(number, 1000000000, "een miljard", "miljard");
        } else if (number >= 1000000) {
            return largeNumberWords(number, 1000000, "een miljoen", "miljoen");
        } else if (number >= 1000) {
            long n = number / 1000;
            long rem = number % 1000;
            return (n == 1 ? "" : toWords(n)) + "duizend" + (rem == 0 ? "" : " " + toWords(rem));
        } else if (number >= 100) {
            long n = number / 100;
            long rem = number % 100;
            return (n == 1 ? "" : toWords(n)) + "honderd" + (rem == 0 ? "" : toWords(rem));
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int unit = (int) number % 10;
            if (unit == 0) {
                return tens[(int) number / 10];
            }
            String u = units[unit];
            // "en" after a vowel-final unit is written "ën"
            return u + (u.endsWith("e") ? "ën" : "en") + tens[(int) number / 10];
        }
    }

    /**
     * Show an ordinal number in words, for example "eenentwintigste"
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        long rem = number % 100;
        if (rem > 0 && rem < 20) {
            s = (number >= 100 ? toWords(number - rem) : "") + ordinalUnits[(int) rem];
        } else {
            s = toWords(number) + "ste";
        }
        return applyCase(s, wordCase);
    }

    /**
     * A numeric ordinal is written with "e", for example "5e"
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        return "e";
    }
}
