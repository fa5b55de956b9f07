package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:get($map, $key): the value of the entry with the given key, or the empty sequence
 * if the map has none.
 */
public class MapGet extends SimpleExtensionFunction {

    public MapGet() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "get"),
                SequenceType.ANY_SEQUENCE,
                MapType.SINGLE_MAP_TYPE, SequenceType.SINGLE_ATOMIC);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                MapItem map = (MapItem) arguments[0].head();
                Sequence value = map.get((AtomicValue) arguments[1].head(), context);
                // A missing entry (null) and an entry whose value is the empty sequence both
                // return the empty sequence here; only map:contains tells them apart.
                return value == null ? EmptySequence.getInstance() : value;
            }
        };
    }
}
