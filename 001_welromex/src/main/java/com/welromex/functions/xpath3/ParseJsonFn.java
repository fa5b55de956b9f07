package com.welromex.functions.xpath3;

import com.welromex.functions.map.ImmutableMap;
import com.welromex.functions.map.MapItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * Implements parse-json($json, $options?): parses a JSON text into XDM values. An object becomes a
 * map from xs:string keys to the values of its members (a later member with the same name replaces
 * an earlier one); an array becomes a map from the xs:integer keys 1 to N to its members; a string
 * becomes an xs:string, a number an xs:double, true and false xs:boolean values, and null the empty
 * sequence. The option "unescape" (default true) says whether JSON escapes in strings are decoded;
 * when false they are kept as written. Text that is not JSON gives FOJS0001.
 */
public class ParseJsonFn extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        // A missing options argument becomes a null entry, which call() checks for. head() of a
        // JSON null gives null, which stands for the empty sequence.
        Sequence result = call(context, new Sequence[]{
                argument[0].evaluateItem(context),
                argument.length > 1 ? argument[1].evaluateItem(context) : null});
        return result.head();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        boolean unescape = true;
        // Only the "unescape" key is read, and any other keys are ignored. An absent or empty
        // value keeps the default of true, and a non-boolean value gives XPTY0004.
        if (arguments.length > 1 && arguments[1] != null) {
            MapItem options = (MapItem) arguments[1].head();
            Sequence u = options.get(new StringValue("unescape"), context);
            if (u != null && u.head() != null) {
                if (!(u.head() instanceof BooleanValue)) {
                    throw new XPathException("The parse-json option 'unescape' must be a boolean", "XPTY0004");
                }
                unescape = ((BooleanValue) u.head()).getBooleanValue();
            }
        }
        JsonParser parser = new JsonParser(arguments[0].head().getStringValue(), unescape, context);
        // The whole text must be one JSON value with only whitespace around it: "1 2" fails at
        // offset 2.
        parser.skipWhitespace();
        Sequence result = parser.parseValue();
        parser.skipWhitespace();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected text after the JSON value");
        }
        return result;
    }

    /**
     * A recursive-descent parser of JSON text
     */
    private static class JsonParser {
        final String text;
        final boolean unescape;
        final XPathContext context;
        /**
         * pos is the index of the next unread character, and error messages report it as the
         * offset.
         */
        int pos = 0;

        JsonParser(String text, boolean unescape, XPathContext context) {
            this.text = text;
            this.unescape = unescape;
            this.context = context;
        }

        XPathException error(String message) {
            return new XPathException("Invalid JSON input at offset " + pos + ": " + message, "FOJS0001");
        }

        void skipWhitespace() {
            // Only the four JSON whitespace characters are skipped, and any other space character
            // is an error where it occurs.
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        /**
         * expect() skips leading whitespace itself, so callers need not.
         */
        void expect(char c) throws XPathException {
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        Sequence parseValue() throws XPathException {
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{':
                    return parseObject();
                case '[':
                    return parseArray();
                case '"':
                    return new StringValue(parseString());
                case 't':
                    // literal() matches only the word, and whatever follows is checked by the
                    // caller, so "[truex]" fails at the expected ']'.
                    literal("true");
                    return BooleanValue.TRUE;
                case 'f':
                    literal("false");
                    return BooleanValue.FALSE;
                case 'n':
                    literal("null");
                    return EmptySequence.getInstance();
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return parseNumber();
                    }
                    throw error("unexpected character '" + c + "'");
            }
        }

        void literal(String word) throws XPathException {
            if (!text.startsWith(word, pos)) {
                throw error("expected " + word);
            }
            pos += word.length();
        }

        ImmutableMap parseObject() throws XPathException {
            ImmutableMap map = new ImmutableMap();
            expect('{');
            skipWhitespace();
            // "{}" and "{ }" give the empty map. After a comma a member is required, so {"a":1,}
            // fails with "expected a member name".
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipWhitespace();
                if (pos >= text.length() || text.charAt(pos) != '"') {
                    throw error("expected a member name");
                }
                String key = parseString();
                expect(':');
                // A repeated member name replaces the earlier value.
                map.inSituPut(new StringValue(key), parseValue(), context);
                skipWhitespace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        ImmutableMap parseArray() throws XPathException {
            ImmutableMap map = new ImmutableMap();
            expect('[');
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return map;
            }
            // The members get the keys 1, 2, 3 and so on in order, so [10, 20] gives {1: 10.0, 2:
            // 20.0}. A trailing comma, as in [1,], fails in parseValue().
            long index = 1;
            while (true) {
                map.inSituPut(Int64Value.makeIntegerValue(index++), parseValue(), context);
                skipWhitespace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                } else {
                    expect(']');
                    return map;
                }
            }
        }

        String parseString() throws XPathException {
            // Precondition: pos is at the opening quote, which every caller checks before calling.
            pos++;  // the opening quote
            FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.SMALL);
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                } else if (c < 0x20) {
                    throw error("control character in string");
                } else if (c == '\\') {
                    if (pos >= text.length()) {
                        throw error("unterminated string");
                    }
                    char e = text.charAt(pos++);
                    if (!unescape) {
                        sb.append('\\');
                        sb.append(e);
                        if (e == 'u') {
                            if (pos + 4 > text.length()) {
                                throw error("invalid \\u escape");
                            }
                            sb.append(text.substring(pos, pos + 4));
                            pos += 4;
                        }
                        continue;
                    }
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw error("invalid \\u escape");
                            }
                            try {
                                sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw error("invalid \\u escape");
                            }
                            pos += 4;
                            break;
                        default:
                            throw error("invalid escape \\" + e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        DoubleValue parseNumber() throws XPathException {
            int start = pos;
            if (text.charAt(pos) == '-') {
                pos++;
            }
            // The longest run of number characters is collected and then checked as a whole, so
            // "1-2" is rejected rather than split. The run "01", "1." or "-" alone also fails.
            while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw error("invalid number " + number);
            }
            // Every number becomes an xs:double: 9007199254740993 reads as 9007199254740992, and
            // 1e400 reads as infinity.
            return new DoubleValue(Double.parseDouble(number));
        }
    }
}
