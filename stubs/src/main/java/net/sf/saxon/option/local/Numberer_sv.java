// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Swedish numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for Swedish: numbers and ordinals in words, month and day names
 */

public class Numberer_sv extends LocalizedNumberer {

    private static final String[] units = {
        "", "ett", "två", "tre", "fyra", "fem", "sex", "sju", "åtta", "nio",
        "tio", "elva", "tolv", "tretton", "fjorton", "femton", "sexton",
        "sjutton", "arton", "nitton"};

    private static final String[] tens = {
        "", "tio", "tjugo", "trettio", "fyrtio", "femtio",
        "sextio", "sjuttio", "åttio", "nittio"};

    private static final String[] ordinalUnits = {
        "", "första", "andra", "tredje", "fjärde", "femte", "sjätte", "sjunde", "åttonde", "nionde",
        "tionde", "elfte", "tolfte", "trettonde", "fjortonde", "femtonde", "sextonde",
        "sjuttonde", "artonde", "nittonde"};

    private static final String[] months = {
        "Januari", "Februari", "Mars", "April", "Maj", "Juni",
        "Juli", "Augusti", "September", "Oktober", "November", "December"};

    private static final String[] days = {
        "Måndag", "Tisdag", "Onsdag", "Torsdag", "Fredag", "Lördag", "Söndag"};

    public Numberer_sv() {
        super("noll", months, days);
    }

    /**
     * Show a number in words, for example "tjugoett"
     */

    public String toWords(long number) {
        if (number >= 1000000000) {
            return largeNumberWords(number, 1000000000, "en miljard", "miljarder");
        } else if (number >= 1000000) {
            return largeNumberWords(number, 1000000, "en miljon", "miljoner");
        } else if (number >= 1000) {
            long n = number / 1000;
            long rem = number % 1000;
            return (n == 1 ? "ettusen" : toWords(n) + "tusen") + (rem == 0 ? "" : toWords(rem));
        } else if (number >= 100) {
            long rem = number % 100;
            return toWords(number / 100) + "hundra" + (rem == 0 ? "" : toWords(rem));
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int unit = (int) number % 10;
            return tens[(int) number / 10] + units[unit];
        }
    }

    /**
     * Show an ordinal number in words, for example "tjugoförsta"
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        long rem = number % 100;
        if (rem > 0 && rem < 20) {
            s = (number >= 100 ? toWords(number - rem) : "") + ordinalUnits[(int) rem];
        } else if (rem >= 20) {
            int unit = (int) (rem % 10);
            s = toWords(number - unit) + (unit == 0 ? "nde" : ordinalUnits[unit]);
        } else if (number % 1000000 == 0) {
            s = toWords(number).replaceFirst("er$", "") + "te";
        } else {
            s = toWords(number) + "de";
        }
        return applyCase(s, wordCase);
    }

    /**
     * A numeric ordinal is written ":a" after a last digit 1 or 2 (but not 11 or 12), otherwise ":e",
     * for example "1:a", "5:e"
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        long last = number % 10;
        return (last == 1 || last == 2) && number % 100 / 10 != 1 ? ":a" : ":e";
    }
}
