package com.welromex.functions.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.NumericValue;

/**
 * A map whose entries are held in the map itself. Once a map has been handed to XPath it is not
 * changed: {@link #inSituPut} changes the map in place, and is for use only while a new map is
 * being built, before anyone else can see it.
 */
public class ImmutableMap extends MapItem {

    /**
     * The entries, indexed by the comparison key of each atomic key (see {@link #makeKey}), in
     * insertion order.
     */
    private LinkedHashMap<Object, Entry> entries;
    private String collationName;
    private StringCollator collation;

    /**
     * Create an empty map whose string keys are compared by codepoints
     */
    public ImmutableMap() {
        this(NamespaceConstant.CODEPOINT_COLLATION_URI, CodepointCollator.getInstance());
    }

    /**
     * Create an empty map with a given collation for string keys
     * @param collationName the collation URI
     * @param collation the collator
     */
    public ImmutableMap(String collationName, StringCollator collation) {
        this.entries = new LinkedHashMap<Object, Entry>();
        this.collationName = collationName;
        this.collation = collation;
    }

    /**
     * Add or replace an entry in this map itself. Only for use while the map is being built.
     * @param key the key
     * @param value the value
     * @param context the dynamic context, or null
     * @throws XPathException if the key cannot be compared
     */
    public void inSituPut(AtomicValue key, Sequence value, XPathContext context) throws XPathException {
        // Putting an equal key again replaces the entry but keeps its first position in iteration
        // order. The stored key becomes the newly supplied one.
        entries.put(makeKey(key, collation, context), new Entry(key, value));
    }

    public Sequence get(AtomicValue key, XPathContext context) throws XPathException {
        Entry e = entries.get(makeKey(key, collation, context));
        // Null means no such key, which is distinct from a key mapped to an empty sequence.
        return e == null ? null : e.value;
    }

    public int size() {
        return entries.size();
    }

    public UnfailingIterator<? extends AtomicValue> keys() {
        // Returns the keys as supplied, not their comparison keys, in insertion order. The list is
        // a snapshot taken now.
        List<AtomicValue> list = new ArrayList<AtomicValue>(entries.size());
        for (Entry e : entries.values()) {
            list.add(e.key);
        }
        return new ListIterator<AtomicValue>(list);
    }

    public String getCollationName() {
        return collationName;
    }

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Make the object under which a key is indexed. Two keys give equal objects exactly when they are
     * the same key of a map: equal under "eq" (strings under the map's collation, untypedAtomic and
     * anyURI as strings, numbers across numeric types), with NaN equal to itself, and keys that
     * cannot be compared never equal.
     * @param key the atomic key
     * @param collation the collation for string keys
     * @param context the dynamic context, or null; without one, dates and times without a timezone take
     * the timezone of the system clock
     * @return the comparison key
     * @throws XPathException if the comparison key cannot be computed
     */
    public static Object makeKey(AtomicValue key, StringCollator collation, XPathContext context) throws XPathException {
        BuiltInAtomicType prim = key.getPrimitiveType();
        // String, anyURI and untypedAtomic share one family and compare through the collation key,
        // so "a" as xs:string and "a" as xs:anyURI are the same key.
        if (prim == BuiltInAtomicType.STRING || prim == BuiltInAtomicType.ANY_URI ||
                prim == BuiltInAtomicType.UNTYPED_ATOMIC) {
            return new Key(BuiltInAtomicType.STRING, collation.getCollationKey(key.getStringValue()));
        }
        if (key instanceof NumericValue) {
            // Every NaN maps to one key, since NaN is not eq to itself. The DOUBLE family keeps it
            // apart from the NUMERIC family used for all other numbers.
            if (key.isNaN()) {
                return new Key(BuiltInAtomicType.DOUBLE, "NaN");
            }
            // Equality across integer, decimal, float and double rests on NumericValue's own
            // equals and hashCode.
            return new Key(BuiltInAtomicType.NUMERIC, key);
        }
        if (context == null && key instanceof CalendarValue && !((CalendarValue) key).hasTimezone()) {
            // without a dynamic context, the implicit timezone is that of the system clock
            int tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
            key = ((CalendarValue) key).adjustTimezone(tz);
        }
        Object comparable;
        try {
            comparable = key.getXPathComparable(false, collation, context);
        } catch (NoDynamicContextException e) {
            // Without a dynamic context, the value itself serves as its comparison key.
            comparable = key;
        }
        // Tagging with the primitive type keeps, for example, an xs:date and an xs:dateTime from
        // ever being equal keys.
        return new Key(prim, comparable);
    }

    /**
     * A comparison key tagged with the family of types it belongs to, so that values of
     * different families are never compared with each other
     */
    private static class Key {
        private final BuiltInAtomicType family;
        private final Object value;

        Key(BuiltInAtomicType family, Object value) {
            this.family = family;
            this.value = value;
        }

        public boolean equals(Object other) {
            if (!(other instanceof Key) || ((Key) other).family != family) {
                return false;
            }
            try {
                // Values of one family that fail with ClassCastException when compared count as
                // different keys.
                return value.equals(((Key) other).value);
            } catch (ClassCastException e) {
                return false;
            }
        }

        public int hashCode() {
            // Equal keys share a family and an equal value, so the hash is consistent with equals.
            // A null value hashes as 0.
            return family.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
    }

    /**
     * An entry: the key as supplied, and its value
     */
    private static class Entry {
        final AtomicValue key;
        final Sequence value;

        Entry(AtomicValue key, Sequence value) {
            this.key = key;
            this.value = value;
        }
    }
}
