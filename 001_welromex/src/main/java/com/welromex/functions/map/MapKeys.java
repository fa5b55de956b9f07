package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:keys($map): the keys of the map, each once, in no defined order.
 */
public class MapKeys extends SimpleExtensionFunction {

    public MapKeys() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "keys"),
                SequenceType.ATOMIC_SEQUENCE,
                MapType.SINGLE_MAP_TYPE);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Keys are produced lazily from the map's iterator, so their order is the
                // iterator's. For a RangeKey this is ascending String order; in general no order
                // is defined.
                return SequenceTool.toLazySequence(((MapItem) arguments[0].head()).keys());
            }
        };
    }
}
