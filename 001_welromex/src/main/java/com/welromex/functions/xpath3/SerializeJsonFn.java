package com.welromex.functions.xpath3;

import com.welromex.functions.map.MapItem;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Implements serialize-json($input, $options?), the inverse of parse-json: a map whose keys are
 * the integers 1 to N becomes a JSON array, any other map a JSON object (keys by their string
 * values); numbers become JSON numbers, booleans true or false, the empty sequence null, and other
 * items JSON strings of their string values. A sequence of more than one item cannot be serialized
 * (FOJS0002). The option "indent" (default false) puts each member on a new indented line.
 */
public class SerializeJsonFn extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        return (Item) call(context, new Sequence[]{
                SequenceTool.toGroundedValue(argument[0].iterate(context)),
                argument.length > 1 ? argument[1].evaluateItem(context) : null});
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        boolean indent = false;
        if (arguments.length > 1 && arguments[1] != null) {
            Sequence i = ((MapItem) arguments[1].head()).get(new StringValue("indent"), context);
            indent = i != null && i.head() instanceof BooleanValue && ((BooleanValue) i.head()).getBooleanValue();
        }
        FastStringBuffer out = new FastStringBuffer(FastStringBuffer.SMALL);
        write(SequenceTool.toGroundedValue(arguments[0]), out, indent, 0, context);
        return new StringValue(out);
    }

    private static void write(GroundedValue value, FastStringBuffer out, boolean indent, int level, XPathContext context)
            throws XPathException {
        if (value.getLength() == 0) {
            out.append("null");
            return;
        }
        if (value.getLength() > 1) {
            throw new XPathException("serialize-json(): a sequence of " + value.getLength() +
                    " items has no JSON representation", "FOJS0002");
        }
        Item item = value.itemAt(0);
        if (item instanceof MapItem) {
            MapItem map = (MapItem) item;
            List<AtomicValue> keys = new ArrayList<AtomicValue>();
            UnfailingIterator<? extends AtomicValue> iter = map.keys();
            AtomicValue k;
            while ((k = iter.next()) != null) {
                keys.add(k);
            }
            boolean isArray = true;
            for (int i = 1; i <= keys.size() && isArray; i++) {
                isArray = map.get(Int64Value.makeIntegerValue(i), context) != null &&
                        keys.get(i - 1) instanceof IntegerValue;
            }
            out.append(isArray && !keys.isEmpty() ? "[" : "{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    out.append(",");
                }
                newLine(out, indent, level + 1);
                Sequence member;
                if (isArray && !keys.isEmpty()) {
                    member = map.get(Int64Value.makeIntegerValue(i + 1), context);
                } else {
                    writeString(keys.get(i).getStringValue(), out);
                    out.append(indent ? ": " : ":");
                    member = map.get(keys.get(i), context);
                }
                write(SequenceTool.toGroundedValue(member), out, indent, level + 1, context);
            }
            if (!keys.isEmpty()) {
                newLine(out, indent, level);
            }
            out.append(isArray && !keys.isEmpty() ? "]" : "}");
        } else if (item instanceof BooleanValue) {
            out.append(((BooleanValue) item).getBooleanValue() ? "true" : "false");
        } else if (item instanceof NumericValue) {
            NumericValue n = (NumericValue) item;
            if (n.isNaN() || Double.isInfinite(n.getDoubleValue())) {
                throw new XPathException("serialize-json(): " + n.getStringValue() + " has no JSON representation", "FOJS0002");
            }
            out.append(n.getStringValue());
        } else {
            writeString(item.getStringValue(), out);
        }
    }

    private static void newLine(FastStringBuffer out, boolean indent, int level) {
        if (indent) {
            out.append("\n");
            for (int i = 0; i < level; i++) {
                out.append("  ");
            }
        }
    }

    private static void writeString(String s, FastStringBuffer out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        String hex = Integer.toHexString(c);
                        out.append("\\u");
                        for (int p = hex.length(); p < 4; p++) {
                            out.append('0');
                        }
                        out.append(hex);
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
