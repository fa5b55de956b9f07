package com.welromex.functions.map;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * A map view of the index of a range key (one using codepoint collation and string values), as
 * returned by saxon:key-map(). The entries are those of the index whose keys lie between a minimum
 * and a maximum, both inclusive; the value for a key is the sequence of nodes having that key value,
 * in document order.
 */
public class RangeKey extends MapItem {

    private SortedMap<String, List<NodeInfo>> index;

    private static final MapType TYPE = new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE);

    /**
     * Create the map
     * @param min the lowest key included, or null for no lower bound
     * @param max the highest key included, or null for no upper bound
     * @param index the index of the key, from key value (a string) to the nodes having that value
     */
    @SuppressWarnings("unchecked")
    public RangeKey(String min, String max, TreeMap index) {
        // The index must map String keys to lists of nodes. The unchecked cast does not verify
        // this, so a wrong entry type fails only when it is read.
        SortedMap<String, List<NodeInfo>> all = (SortedMap<String, List<NodeInfo>>) index;
        // TreeMap.subMap throws IllegalArgumentException when the minimum is above the maximum,
        // hence the explicit empty map. The sub-maps are views, so later changes to the index show
        // through.
        if (min != null && max != null) {
            // an empty range if min is above max
            this.index = min.compareTo(max) > 0 ? new TreeMap<String, List<NodeInfo>>() :
                    ((TreeMap<String, List<NodeInfo>>) all).subMap(min, true, max, true);
        } else if (min != null) {
            // tailMap includes min itself, which gives the inclusive lower bound.
            this.index = all.tailMap(min);
        } else if (max != null) {
            this.index = ((TreeMap<String, List<NodeInfo>>) all).headMap(max, true);
        } else {
            this.index = all;
        }
    }

    public Sequence get(AtomicValue key, XPathContext context) {
        BuiltInAtomicType prim = key.getPrimitiveType();
        // untypedAtomic and anyURI keys are looked up by their string value, just as strings are.
        if (prim != BuiltInAtomicType.STRING && prim != BuiltInAtomicType.UNTYPED_ATOMIC &&
                prim != BuiltInAtomicType.ANY_URI) {
            // the keys are strings, and a string is never equal to a value of another type
            return null;
        }
        List<NodeInfo> nodes = index.get(key.getStringValue());
        return nodes == null ? null : new SequenceExtent(nodes);
    }

    public int size() {
        return index.size();
    }

    public UnfailingIterator<? extends AtomicValue> keys() {
        // The keys are copied when keys() is called, in ascending String order.
        List<StringValue> list = new ArrayList<StringValue>(index.size());
        for (String s : index.keySet()) {
            list.add(new StringValue(s));
        }
        return new ListIterator<StringValue>(list);
    }

    public StringCollator getCollation() {
        return CodepointCollator.getInstance();
    }

    public FunctionItemType getFunctionItemType(TypeHierarchy th) {
        return TYPE;
    }
}
