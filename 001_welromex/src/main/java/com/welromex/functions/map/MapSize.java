package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:size($map): the number of entries in the map.
 */
public class MapSize extends SimpleExtensionFunction {

    public MapSize() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "size"),
                SequenceType.SINGLE_INTEGER,
                MapType.SINGLE_MAP_TYPE);
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // The int count becomes an xs:integer. For a RangeKey with bounds, size() counts
                // only the keys inside the range.
                return Int64Value.makeIntegerValue(((MapItem) arguments[0].head()).size());
            }
        };
    }
}
