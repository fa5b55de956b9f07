package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:contains($map, $key): true if the map has an entry with the given key.
 */
public class MapContains extends SimpleExtensionFunction {

    public MapContains() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "contains"),
                SequenceType.SINGLE_BOOLEAN,
                MapType.SINGLE_MAP_TYPE, SequenceType.SINGLE_ATOMIC);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // A key whose value is the empty sequence still counts as present; only a null
                // from get means there is no entry. How keys are compared, including string
                // collation, is left to the map.
                MapItem map = (MapItem) arguments[0].head();
                return BooleanValue.get(map.get((AtomicValue) arguments[1].head(), context) != null);
            }
        };
    }
}
