package com.welromex.functions.map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implements map:collation($map): the URI of the collation under which the map compares string keys.
 */
public class MapCollation extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "collation");

    private static final SequenceType[] argumentTypes = new SequenceType[]{MapType.SINGLE_MAP_TYPE};

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return 1;
    }

    public int getMaximumNumberOfArguments() {
        return 1;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_STRING;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                return new StringValue(((MapItem) arguments[0].head()).getCollationName());
            }
        };
    }
}
