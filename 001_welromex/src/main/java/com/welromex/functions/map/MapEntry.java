package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:entry($key, $value): a map with the single entry given.
 */
public class MapEntry extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "entry");

    private static final SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.SINGLE_ATOMIC, SequenceType.ANY_SEQUENCE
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
        return MapType.SINGLE_MAP_TYPE;
    }

    public boolean trustResultType() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                ImmutableMap map = new ImmutableMap();
                map.inSituPut((AtomicValue) arguments[0].head(), SequenceTool.toGroundedValue(arguments[1]), context);
                return map;
            }
        };
    }
}
