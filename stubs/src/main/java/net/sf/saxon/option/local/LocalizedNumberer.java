// Stand-in written for this project: a small replacement for outside code that no package
// registry serves. Common part of the localized numberers of this package (net.sf.saxon.option.local).

package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * The part shared by the localized numberers: the case of number words, and the width rules for
 * month and day names. Each language supplies its words.
 */

public abstract class LocalizedNumberer extends AbstractNumberer {

    private final String zeroWord;
    private final String[] monthNames;
    private final String[] dayNames;

    /**
     * Make a numberer for a language
     * @param zeroWord the word for zero in this language
     * @param monthNames the names of the months, January first
     * @param dayNames the names of the days of the week, Monday first
     */

    protected LocalizedNumberer(String zeroWord, String[] monthNames, String[] dayNames) {
        this.zeroWord = zeroWord;
        this.monthNames = monthNames;
        this.dayNames = dayNames;
    }

    /**
     * Format a number as words in a requested case
     */

    public String toWords(long number, int wordCase) {
        return applyCase(number == 0 ? zeroWord : toWords(number), wordCase);
    }

    /**
     * Words for a number of at least one large unit (a million, a billion): the number of units,
     * then the rest, if any, after a space
     * @param number the number
     * @param unit the value of the unit
     * @param one the words for one unit, for example "eine Million"
     * @param many the word for the unit after a number greater than one, for example "Millionen"
     */

    protected String largeNumberWords(long number, long unit, String one, String many) {
        long n = number / unit;
        long rem = number % unit;
        return (n == 1 ? one : toWords(n) + " " + many) + (rem == 0 ? "" : " " + toWords(rem));
    }

    /**
     * Put words into upper case, lower case, or title case (the first letter of each word in
     * upper case)
     */

    protected static String applyCase(String s, int wordCase) {
        if (wordCase == UPPER_CASE) {
            return s.toUpperCase();
        } else if (wordCase == LOWER_CASE) {
            return s.toLowerCase();
        } else {
            StringBuilder sb = new StringBuilder(s.length());
            boolean start = true;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                sb.append(start ? Character.toUpperCase(c) : c);
                start = (c == ' ');
            }
            return sb.toString();
        }
    }

    /**
     * Get a month name or abbreviation
     * @param month The month number (1=January, 12=December)
     * @param minWidth The minimum number of characters
     * @param maxWidth The maximum number of characters
     */

    public String monthName(int month, int minWidth, int maxWidth) {
        return fit(monthNames[month - 1], minWidth, Math.max(maxWidth, 3));
    }

    /**
     * Get a day name or abbreviation
     * @param day The day of the week (1=Monday, 7=Sunday)
     * @param minWidth The minimum number of characters
     * @param maxWidth The maximum number of characters
     */

    public String dayName(int day, int minWidth, int maxWidth) {
        return fit(dayNames[day - 1], minWidth, Math.max(maxWidth, 2));
    }

    private static String fit(String name, int minWidth, int maxWidth) {
        if (name.length() > maxWidth) {
            name = name.substring(0, maxWidth);
        }
        StringBuilder sb = new StringBuilder(name);
        while (sb.length() < minWidth) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
