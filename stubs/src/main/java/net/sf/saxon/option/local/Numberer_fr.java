// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. French numbering: number words, ordinal words, month and day names.

package net.sf.saxon.option.local;

/**
 * Localization class for French (as written in France): numbers and ordinals in words, month and
 * day names
 */

public class Numberer_fr extends LocalizedNumberer {

    private static final String[] units = {
        "", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf",
        "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize",
        "dix-sept", "dix-huit", "dix-neuf"};

    private static final String[] months = {
        "Janvier", "Février", "Mars", "Avril", "Mai", "Juin",
        "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre"};

    private static final String[] days = {
        "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};

    public Numberer_fr() {
        super("zéro", months, days);
    }

    /**
     * The words for the tens from 20 to 90, by number of tens. The Belgian variant replaces
     * 70 and 90.
     */

    protected String tensWord(int tens) {
        switch (tens) {
            case 2: return "vingt";
            case 3: return "trente";
            case 4: return "quarante";
            case 5: return "cinquante";
            case 6: return "soixante";
            case 8: return "quatre-vingt";
            default: return null;
        }
    }

    /**
     * Show a number in words, for example "soixante et onze"
     */

    public String toWords(long number) {
        return words(number, true);
    }

    /**
     * @param last true if nothing follows the number, in which case "cents" and "quatre-vingts"
     * take their plural "s"
     */

    private String words(long number, boolean last) {
        if (number >= 1000000000) {
            long n = number / 1000000000;
            long rem = number % 1000000000;
            return words(n, false) + (n == 1 ? " milliard" : " milliards") + (rem == 0 ? "" : " " + words(rem, last));
        } else if (number >= 1000000) {
            long n = number / 1000000;
            long rem = number % 1000000;
            return words(n, false) + (n == 1 ? " million" : " millions") + (rem == 0 ? "" : " " + words(rem, last));
        } else if (number >= 1000) {
            long n = number / 1000;
            long rem = number % 1000;
            return (n == 1 ? "mille" : words(n, false) + " mille") + (rem == 0 ? "" : " " + words(rem, last));
        } else if (number >= 100) {
            long n = number / 100;
            long rem = number % 100;
            String hundreds = (n == 1 ? "cent" : words(n, false) + " cent");
            if (rem == 0) {
                return hundreds + (n > 1 && last ? "s" : "");
            }
            return hundreds + " " + words(rem, last);
        } else if (number < 20) {
            return units[(int) number];
        } else {
            int t = (int) number / 10;
            int unit = (int) number % 10;
            String word = tensWord(t);
            if (word == null) {
                // seventy and ninety are counted on from sixty and eighty
                word = tensWord(t - 1);
                unit += 10;
            }
            if (unit == 0) {
                return word + (t == 8 && last ? "s" : "");
            } else if ((unit == 1 || unit == 11) && !word.equals("quatre-vingt")) {
                return word + " et " + units[unit];
            } else {
                return word + "-" + units[unit];
            }
        }
    }

    /**
     * Show an ordinal number in words, for example "vingt et unième". The ordinal parameter "-e"
     * (or "-ère") gives the feminine "première".
     */

    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s;
        if (number == 1) {
            s = (ordinalParam != null && ordinalParam.startsWith("-") && ordinalParam.contains("e")
                    && !ordinalParam.equals("-er") ? "première" : "premier");
        } else {
            String c = words(number, false);
            if (c.endsWith("cinq")) {
                s = c + "uième";
            } else if (c.endsWith("neuf")) {
                s = c.substring(0, c.length() - 1) + "vième";
            } else if (c.endsWith("e") || c.endsWith("ons") || c.endsWith("ards")) {
                // a final "e", and the plural "s" of "millions" and "milliards", are dropped
                s = c.substring(0, c.length() - 1) + "ième";
            } else {
                s = c + "ième";
            }
        }
        return applyCase(s, wordCase);
    }

    /**
     * A numeric ordinal is written "1er" for one, otherwise with "e", for example "5e"
     */

    protected String ordinalSuffix(String ordinalParam, long number) {
        return number == 1 ? "er" : "e";
    }
}
