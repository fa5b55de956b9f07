package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AbstractItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * An XPath 3.0 map: a function item of arity one whose entries associate atomic keys with values.
 * Calling the map as a function with a key returns the value for that key, or the empty sequence.
 * Subclasses supply the entries: {@link ImmutableMap} holds them itself, {@link RangeKey} reads them
 * from a key index.
 */
public abstract class MapItem extends AbstractItem implements FunctionItem {

    /**
     * Get the value held for a key
     * @param key the key to look up
     * @param context the dynamic context (used for keys whose comparison depends on it, such as dates
     * without a timezone); may be null
     * @return the value for the key, or null if the map has no entry for the key
     * @throws XPathException if the key cannot be compared
     */
    public abstract Sequence get(AtomicValue key, XPathContext context) throws XPathException;

    /**
     * Get the number of entries in the map
     * @return the number of keys
     */
    public abstract int size();

    /**
     * Get the keys of the map, each once
     * @return an iterator over the keys
     */
    public abstract UnfailingIterator<? extends AtomicValue> keys();

    /**
     * Get the collation used for comparing string keys
     * @return the collation URI
     */
    public String getCollationName() {
        // map:remove copies both the collation name and the collator into its result, so a
        // subclass that overrides one should override the other.
        return NamespaceConstant.CODEPOINT_COLLATION_URI;
    }

    /**
     * Get the collator used for comparing string keys
     * @return the collator
     */
    public abstract StringCollator getCollation();

    public FunctionItemType getFunctionItemType(TypeHierarchy th) {
        return MapType.ANY_MAP_TYPE;
    }

    /**
     * A map is an anonymous function
     */
    public StructuredQName getFunctionName() {
        return null;
    }

    public int getArity() {
        return 1;
    }

    /**
     * Invoke the map as a function: the argument is the key, the result its value or the empty
     * sequence.
     */
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // The second next() catches sequences of more than one item. An empty argument gives a
        // null first item, which fails the same XPTY0004 check.
        SequenceIterator iter = args[0].iterate();
        Item first = iter.next();
        if (!(first instanceof AtomicValue) || iter.next() != null) {
            throw new XPathException("The argument of a map used as a function must be a single atomic value", "XPTY0004");
        }
        Sequence value = get((AtomicValue) first, context);
        return value == null ? EmptySequence.getInstance() : value;
    }

    /**
     * Two maps are deep-equal if they have the same keys and deep-equal values for each key.
     */
    public boolean deepEquals(FunctionItem other, XPathContext context, AtomicComparer comparer, int flags) throws XPathException {
        if (!(other instanceof MapItem)) {
            return false;
        }
        MapItem that = (MapItem) other;
        // Because the sizes must match, the loop only needs to run one way: if every key of this
        // map is found in the other, the key sets correspond.
        if (size() != that.size()) {
            return false;
        }
        UnfailingIterator<? extends AtomicValue> keys = keys();
        AtomicValue key;
        while ((key = keys.next()) != null) {
            // The lookup uses the other map's key comparison, so a key that is equal only under
            // that map's collation still counts as found.
            Sequence v2 = that.get(key, context);
            if (v2 == null) {
                return false;
            }
            // Values are compared item by item with the caller's comparer and flags, as
            // fn:deep-equal compares sequences.
            if (!DeepEqual.deepEquals(get(key, context).iterate(), v2.iterate(), comparer, context, flags)) {
                return false;
            }
        }
        return true;
    }

    public boolean effectiveBooleanValue() throws XPathException {
        throw new XPathException("Effective boolean value is not defined for a map", "FORG0006");
    }

    /**
     * A map has no string value: the engine expects this exception here, and fn:string()
     * reports it as error FOTY0014
     */
    public String getStringValue() {
        throw new UnsupportedOperationException("A map (" + size() + " entries) has no string value");
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public String toString() {
        // This uses only the size. Calling getStringValue here would throw, so maps can still be
        // printed while debugging.
        return "map{size=" + size() + "}";
    }
}
