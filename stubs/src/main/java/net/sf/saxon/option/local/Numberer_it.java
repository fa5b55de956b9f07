// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Italian numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for Italian: numbers and ordinals in words, month and day names
 */

public class Numberer_it extends LocalizedNumberer {

    private static final String[] units = {
        "", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove",
        "dieci", "undici", "dodici", "tredici", "quattordici", "quindici", "sedici",
        "diciassette", "diciotto", "diciannove"};

    private static final String[] tens = {
        "", "dieci", "venti", "trenta", "quaranta", "cinquanta",
        "sessanta", "settanta", "ottanta", "novanta"};

    private static final String[] ordinalUnits = {
        "", "primo", "secondo", "terzo", "quarto", "quinto", "sesto", "settimo", "ottavo", "nono", "decimo"};

    private static final String[] months = {
        "Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
        "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};

    private static final String[] days = {
        "Lunedì", "Martedì", "Mercoledì", "Giovedì", "Venerdì", "Sabato", "Domenica"};

    public Numberer_it() {
        super("zero", months, days);
    }

    /**
     * Show a number in words, for example "ventitré"
     */

    public String toWords(long number) {
        String s = words(number);
        // a final "tre" in a compound carries an accent
        return (number > 10 && s.endsWith("tre")) ? s.substring(0, s.length() - 1) + "é" : s;
    }

    private String words(long number) {
        if (number >= 1000000000) {
            return largeNumberWords(number, 1000000000, "un miliardo", "miliardi");
        } else if (number >= 1000000) {
            return largeNumberWords(number, 1000000, "un milione", "milioni");
        } else if (number >= 1000) {
            long n = number / 1000;
            long rem = number % 1000;
            return (n == 1 ? "mille" : words(n) + "mila") + (rem == 0 ? "" : words(rem));
        } else if (number >= 100) {
            long n = number / 100;
            long rem = number % 100;
            return (n == 1 ? "" : words(n)) + "cento" + (rem == 0 ? "" : words(rem));
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int unit = (int) number % 10;
            String t = tens[(int) number / 10];
            if (unit == 1 || unit == 8) {
                // the final vowel of the tens is dropped before "uno" and "otto"
                t = t.substring(0, t.length() - 1);
            }
            return t + units[unit];
        }
    }

    /**
     * Show an ordinal number in words, for example "ventitreesimo". The ordinal parameter "-a"
     * gives the feminine ("prima"), "-i" and "-e" the plurals.
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        if (number <= 10) {
            s = ordinalUnits[(int) number];
        } else {
            String c = words(number);
            if (c.endsWith("tre") || c.endsWith("sei")) {
                s = c + "esimo";
            } else {
                s = c.substring(0, c.length() - 1) + "esimo";
            }
        }
        if (ordinalParam != null && ordinalParam.startsWith("-") && ordinalParam.length() == 2) {
            s = s.substring(0, s.length() - 1) + ordinalParam.substring(1);
        }
        return applyCase(s, wordCase);
    }

    /**
     * A numeric ordinal is written with "º", for example "5º"
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        return "\u00ba";
    }
}
