package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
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
public class MapContains extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "contains");

    private static final SequenceType[] argumentTypes = new SequenceType[]{
            MapType.SINGLE_MAP_TYPE, SequenceType.SINGLE_ATOMIC
    };

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 2;
    }

    public int getMaximumNumberOfArguments() {
        return 2;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_BOOLEAN;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                MapItem map = (MapItem) arguments[0].head();
                return BooleanValue.get(map.get((AtomicValue) arguments[1].head(), context) != null);
            }
        };
    }
}
