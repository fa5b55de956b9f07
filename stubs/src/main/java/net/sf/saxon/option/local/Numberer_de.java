// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. German numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for German: numbers and ordinals in words, month and day names
 */

public class Numberer_de extends LocalizedNumberer {

    private static final String[] units = {
        "", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun",
        "zehn", "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn",
        "siebzehn", "achtzehn", "neunzehn"};

    private static final String[] tens = {
        "", "zehn", "zwanzig", "dreißig", "vierzig", "fünfzig",
        "sechzig", "siebzig", "achtzig", "neunzig"};

    private static final String[] ordinalUnits = {
        "", "erste", "zweite", "dritte", "vierte", "fünfte", "sechste", "siebte", "achte", "neunte",
        "zehnte", "elfte", "zwölfte", "dreizehnte", "vierzehnte", "fünfzehnte", "sechzehnte",
        "siebzehnte", "achtzehnte", "neunzehnte"};

    private static final String[] months = {
        "Januar", "Februar", "März", "April", "Mai", "Juni",
        "Juli", "August", "September", "Oktober", "November", "Dezember"};

    private static final String[] days = {
        "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};

    public Numberer_de() {
        super("null", months, days);
    }

    /**
     * Show a number in words, for example "einundzwanzig"
     */

    public String toWords(long number) {
        if (number >= 1000000000) {
            return largeNumberWords(number, 1000000000, "eine Milliarde", "Milliarden");
        } else if (number >= 1000000) {
            return largeNumberWords(number, 1000000, "eine Million", "Millionen");
        } else if (number >= 1000) {
            long rem = number % 1000;
            return prefix(number / 1000) + "tausend" + (rem == 0 ? "" : toWords(rem));
        } else if (number >= 100) {
            long rem = number % 100;
            return prefix(number / 100) + "hundert" + (rem == 0 ? "" : toWords(rem));
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int unit = (int) (number % 10);
            return (unit == 0 ? "" : prefix(unit) + "und") + tens[(int) number / 10];
        }
    }

    /**
     * A number as the first part of a compound word: "ein" rather than "eins"
     */

    private String prefix(long number) {
        return number == 1 ? "ein" : toWords(number);
    }

    /**
     * Show an ordinal number in words, for example "einundzwanzigste". An ordinal parameter
     * such as "-er", "-es" or "-en" gives the inflected ending in place of the final "e".
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        long rem = number % 100;
        if (rem > 0 && rem < 20) {
            s = (number >= 100 ? toWords(number - rem).replace(" ", "") : "") + ordinalUnits[(int) rem];
        } else {
            // written as one word: "einmillionste", "zweimillionste"
            s = toWords(number).replace("eine ", "ein").replace(" ", "").toLowerCase();
            if (s.endsWith("millionen") || s.endsWith("milliarden")) {
                s = s.substring(0, s.length() - 2);
            }
            s = s + "ste";
        }
        if (ordinalParam != null && ordinalParam.startsWith("-") && ordinalParam.length() > 1) {
            s = s.substring(0, s.length() - 1) + ordinalParam.substring(1);
        }
        return applyCase(s, wordCase);
    }

    /**
     * The day of the month is an ordinal ending in "-e" in German dates ("dritte August")
     */

    public String getOrdinalSuffixForDateTime(String component) {
        return "-e";
    }

    /**
     * A numeric ordinal is written with a full stop, for example "5."
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        return ".";
    }
}
