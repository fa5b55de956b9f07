package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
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
public class MapGet extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "get");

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
        return SequenceType.ANY_SEQUENCE;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                MapItem map = (MapItem) arguments[0].head();
                Sequence value = map.get((AtomicValue) arguments[1].head(), context);
                return value == null ? EmptySequence.getInstance() : value;
            }
        };
    }
}
