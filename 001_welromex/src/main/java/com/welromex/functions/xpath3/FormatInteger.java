package com.welromex.functions.xpath3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.number.Alphanumeric;
import net.sf.saxon.expr.number.IrregularGroupFormatter;
import net.sf.saxon.expr.number.NumericGroupFormatter;
import net.sf.saxon.expr.number.RegularGroupFormatter;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * Implements the XPath 3.0 function format-integer($value, $picture, $lang?). The picture is a
 * primary format token, optionally followed by ";" and a format modifier. The token is either a
 * decimal digit pattern (mandatory digits of one digit family, optional-digit signs "#", and grouping
 * separators, as in "#,##0" or "001"), or another token handled by the numberer for the language:
 * "a", "A", "i", "I", "w", "W", "Ww" and so on. The modifier is "c" (cardinal, the default) or "o"
 * (ordinal), optionally followed by a parenthesized variant, then optionally "a" or "t". An invalid
 * picture gives FODF1310. The empty sequence gives "".
 */
public class FormatInteger extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        IntegerValue value = (IntegerValue) argument[0].evaluateItem(context);
        String picture = argument[1].evaluateItem(context).getStringValue();
        Item lang = argument.length > 2 ? argument[2].evaluateItem(context) : null;
        return format(value, picture, lang == null ? null : lang.getStringValue(), context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item lang = arguments.length > 2 ? arguments[2].head() : null;
        return format((IntegerValue) arguments[0].head(), arguments[1].head().getStringValue(),
                lang == null ? null : lang.getStringValue(), context);
    }

    /**
     * A null value (the empty sequence) gives "" before the picture is checked, so a bad picture
     * goes unreported for empty input.
     */
    private static StringValue format(IntegerValue value, String picture, String language, XPathContext context)
            throws XPathException {
        if (value == null) {
            return StringValue.EMPTY_STRING;
        }
        String primary = picture;
        String modifier = "";
        // The picture is split at the last ';', so "#,##0;o" gives the primary token "#,##0" and
        // the modifier "o".
        int semi = picture.lastIndexOf(';');
        if (semi >= 0) {
            primary = picture.substring(0, semi);
            modifier = picture.substring(semi + 1);
        }
        if (primary.length() == 0) {
            throw invalid(picture, "the primary format token is empty");
        }
        String ordinal = null;
        String letterValue = null;
        if (modifier.length() > 0) {
            // The modifier is an optional c or o, then an optional parenthesized variant after it,
            // then an optional a or t. For example "o(-er)t" is accepted, and "x" or "(-er)" alone
            // fails.
            if (!modifier.matches("([co](\\(.+\\))?)?[at]?")) {
                throw invalid(picture, "invalid format modifier");
            }
            if (modifier.charAt(0) == 'o') {
                int open = modifier.indexOf('(');
                // A plain "o" passes "yes" as the ordinal, and "o(-er)" passes the text between
                // the outer parentheses, "-er".
                ordinal = open < 0 ? "yes" : modifier.substring(open + 1, modifier.lastIndexOf(')'));
            }
            // The last character is 'a' or 't' only when the letter-value suffix is present,
            // because a variant ends with ')' and neither 'c' nor 'o' matches.
            char last = modifier.charAt(modifier.length() - 1);
            if (last == 'a') {
                letterValue = "alphabetic";
            } else if (last == 't') {
                letterValue = "traditional";
            }
        }

        Numberer numberer = context.getConfiguration().makeNumberer(language, null);
        // The sign is removed here and "-" is put back after formatting, so the formatters only
        // see non-negative numbers: -1234 with "#,##0" gives "-1,234".
        long n = value.longValue();
        boolean negative = n < 0;
        if (negative) {
            n = -n;
        }
        UnicodeString token = UnicodeString.makeUnicodeString(primary);
        int first = token.charAt(0);
        String result;
        // A token starting with '#' or any Unicode decimal digit is a digit pattern. Any other
        // token, such as "i" or "w", goes to the numberer with no grouping.
        if (first == '#' || Alphanumeric.getDigitValue(first) >= 0) {
            result = formatDecimal(n, token, picture, numberer, ordinal);
        } else {
            result = numberer.format(n, token, null, letterValue, ordinal);
        }
        return new StringValue(negative ? "-" + result : result);
    }

    /**
     * Format a number using a decimal digit pattern
     */
    private static String formatDecimal(long n, UnicodeString token, String picture, Numberer numberer, String ordinal)
            throws XPathException {
        // mandatory keeps only the mandatory digits. The positions of the separators are counted
        // in digit positions, where '#' and mandatory digits both count.
        FastStringBuffer mandatory = new FastStringBuffer(FastStringBuffer.TINY);
        List<Integer> separators = new ArrayList<Integer>();      // in order from the left
        List<Integer> separatorPositions = new ArrayList<Integer>();  // digit count to the left of each
        int zero = -1;
        int digitCount = 0;
        boolean lastWasSeparator = false;
        for (int i = 0; i < token.length(); i++) {
            int c = token.charAt(i);
            int d = Alphanumeric.getDigitValue(c);
            // '#' is allowed only before every mandatory digit, so "##0" is valid and "0#" is not.
            if (c == '#') {
                if (mandatory.length() > 0) {
                    throw invalid(picture, "an optional-digit sign follows a mandatory digit");
                }
                digitCount++;
                lastWasSeparator = false;
            } else if (d >= 0) {
                if (zero < 0) {
                    // c - d is the zero of the digit's family. All mandatory digits must share it,
                    // so digits of two families cannot be mixed in one pattern.
                    zero = c - d;
                } else if (c - d != zero) {
                    throw invalid(picture, "digits from different digit families");
                }
                mandatory.appendWideChar(c);
                digitCount++;
                lastWasSeparator = false;
            } else if (Character.isLetterOrDigit(c)) {
                throw invalid(picture, "a decimal digit pattern must not contain letters");
            } else {
                // A separator needs a digit position to its left and cannot follow another
                // separator, so ",#0" and "#,,0" fail. Together with the check below, "0," also
                // fails.
                if (digitCount == 0 || lastWasSeparator) {
                    throw invalid(picture, "misplaced grouping separator");
                }
                separators.add(c);
                separatorPositions.add(digitCount);
                lastWasSeparator = true;
            }
        }
        if (lastWasSeparator) {
            throw invalid(picture, "a grouping separator at the end of the pattern");
        }
        // A pattern of only '#' signs, such as "###", is rejected: it has no mandatory digit to
        // fix the digit family or the minimum width.
        if (mandatory.length() == 0) {
            throw invalid(picture, "a decimal digit pattern needs at least one mandatory digit");
        }
        // adjusted holds just the mandatory digits, so "#,##0" becomes "0" and "001" stays "001".
        // Grouping is passed separately.
        UnicodeString adjusted = UnicodeString.makeUnicodeString(mandatory);

        NumericGroupFormatter grouping = null;
        if (!separators.isEmpty()) {
            // positions counted from the right: the number of digits to the right of each separator
            int count = separators.size();
            int[] fromRight = new int[count];
            for (int i = 0; i < count; i++) {
                // For "#,###,##0" there are 7 digit positions and separators after 1 and 4 of
                // them, so fromRight is [3, 6], with the rightmost separator first.
                fromRight[count - 1 - i] = digitCount - separatorPositions.get(i);
            }
            boolean regular = true;
            for (int i = 0; i < count; i++) {
                // The grouping is regular when the k-th separator from the right sits at k times
                // the first distance and uses the same character. [3, 6] is regular with a group
                // size of 3, while "##,##,##0" gives [3, 5] and is irregular.
                if (fromRight[i] != (i + 1) * fromRight[0] || !separators.get(i).equals(separators.get(0))) {
                    regular = false;
                }
            }
            if (regular) {
                FastStringBuffer sep = new FastStringBuffer(FastStringBuffer.TINY);
                sep.appendWideChar(separators.get(0));
                // One group size and one separator character describe the whole regular grouping.
                grouping = new RegularGroupFormatter(fromRight[0], sep.toString(), adjusted);
            } else {
                IntHashSet positions = new IntHashSet(count);
                // The separator characters are listed from the rightmost leftward, the same order
                // as fromRight.
                List<Integer> rightmostFirst = new ArrayList<Integer>(count);
                for (int i = 0; i < count; i++) {
                    positions.add(fromRight[i]);
                    rightmostFirst.add(separators.get(count - 1 - i));
                }
                grouping = new IrregularGroupFormatter(positions, rightmostFirst, adjusted);
            }
        }
        return numberer.format(n, adjusted, grouping, null, ordinal);
    }

    private static XPathException invalid(String picture, String reason) {
        // FODF1310 is the error code for an invalid picture. The message carries the whole picture
        // and the rule it breaks.
        return new XPathException("Invalid picture string '" + picture + "' in format-integer(): " + reason, "FODF1310");
    }
}
