package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:remove($map, $key): a map with the entries of the given map except the one with the
 * given key.
 */
public class MapRemove extends SimpleExtensionFunction {

    public MapRemove() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "remove"),
                MapType.SINGLE_MAP_TYPE,
                MapType.SINGLE_MAP_TYPE, SequenceType.SINGLE_ATOMIC);
    }

    public boolean trustResultType() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                MapItem map = (MapItem) arguments[0].head();
                AtomicValue key = (AtomicValue) arguments[1].head();
                // the map is copied without the entry
                ImmutableMap result = new ImmutableMap(map.getCollationName(), map.getCollation());
                // The removed key and each existing key go through the same makeKey under the
                // source map's collation. A key therefore matches when it is equal under that
                // collation, not only when identical.
                Object removed = ImmutableMap.makeKey(key, map.getCollation(), context);
                // Every other entry is copied, so a removal takes time proportional to the map's
                // size. Removing a key that is absent yields an equal copy.
                UnfailingIterator<? extends AtomicValue> keys = map.keys();
                AtomicValue k;
                while ((k = keys.next()) != null) {
                    if (!ImmutableMap.makeKey(k, map.getCollation(), context).equals(removed)) {
                        result.inSituPut(k, map.get(k, context), context);
                    }
                }
                return result;
            }
        };
    }
}
