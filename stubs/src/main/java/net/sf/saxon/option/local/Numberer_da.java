// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Danish numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for Danish: numbers and ordinals in words, month and day names
 */

public class Numberer_da extends LocalizedNumberer {

    private static final String[] units = {
        "", "en", "to", "tre", "fire", "fem", "seks", "syv", "otte", "ni",
        "ti", "elleve", "tolv", "tretten", "fjorten", "femten", "seksten",
        "sytten", "atten", "nitten"};

    private static final String[] tens = {
        "", "ti", "tyve", "tredive", "fyrre", "halvtreds",
        "tres", "halvfjerds", "firs", "halvfems"};

    private static final String[] ordinalUnits = {
        "", "første", "anden", "tredje", "fjerde", "femte", "sjette", "syvende", "ottende", "niende",
        "tiende", "ellevte", "tolvte", "trettende", "fjortende", "femtende", "sekstende",
        "syttende", "attende", "nittende"};

    private static final String[] ordinalTens = {
        "", "tiende", "tyvende", "tredivte", "fyrretyvende", "halvtredsindstyvende",
        "tresindstyvende", "halvfjerdsindstyvende", "firsindstyvende", "halvfemsindstyvende"};

    private static final String[] months = {
        "Januar", "Februar", "Marts", "April", "Maj", "Juni",
        "Juli", "August", "September", "Oktober", "November", "December"};

    private static final String[] days = {
        "Mandag", "Tirsdag", "Onsdag", "Torsdag", "Fredag", "Lørdag", "Søndag"};

    public Numberer_da() {
        super("nul", months, days);
    }

    /**
     * Show a number in words, for example "enogtyve"
     */

    public String toWords(long number) {
        if (number >= 1000000000) {
            long n = number / 1000000000;
            long rem = number % 1000000000;
            return (n == 1 ? "en milliard" : toWords(n) + " milliarder") + rest(rem);
        } else if (number >= 1000000) {
            long n = number / 1000000;
            long rem = number % 1000000;
            return (n == 1 ? "en million" : toWords(n) + " millioner") + rest(rem);
        } else if (number >= 1000) {
            long n = number / 1000;
            return (n == 1 ? "et" : toWords(n)) + " tusind" + rest(number % 1000);
        } else if (number >= 100) {
            long n = number / 100;
            return (n == 1 ? "et" : toWords(n)) + " hundrede" + rest(number % 100);
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int unit = (int) number % 10;
            return (unit == 0 ? "" : units[unit] + "og") + tens[(int) number / 10];
        }
    }

    /**
     * The part of a number after its hundreds, thousands or millions: "og" comes before a
     * remainder under one hundred
     */

    private String rest(long rem) {
        return rem == 0 ? "" : (rem < 100 ? " og " : " ") + toWords(rem);
    }

    /**
     * Show an ordinal number in words, for example "enogtyvende"
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        long rem = number % 100;
        String head = (number >= 100 ? toWords(number - rem) + (rem == 0 ? "" : " og ") : "");
        if (rem == 0) {
            s = head.replaceFirst("tusind$", "tusinde").replaceFirst("(on|ard)(er)?$", "$1te");
        } else if (rem < 20) {
            s = head + ordinalUnits[(int) rem];
        } else {
            int unit = (int) (rem % 10);
            s = head + (unit == 0 ? "" : units[unit] + "og") + ordinalTens[(int) rem / 10];
        }
        return applyCase(s, wordCase);
    }

    /**
     * A numeric ordinal is written with a full stop, for example "5."
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        return ".";
    }
}
