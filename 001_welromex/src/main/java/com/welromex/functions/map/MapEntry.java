package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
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
public class MapEntry extends SimpleExtensionFunction {

    public MapEntry() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "entry"),
                MapType.SINGLE_MAP_TYPE,
                SequenceType.SINGLE_ATOMIC, SequenceType.ANY_SEQUENCE);
    }

    /**
     * The result is always a newly built map, which matches the declared map(*) result type, so
     * Saxon need not check it.
     */
    public boolean trustResultType() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                ImmutableMap map = new ImmutableMap();
                // The value is grounded so the map holds a fully evaluated sequence, not one that
                // still depends on the caller's context.
                map.inSituPut((AtomicValue) arguments[0].head(), SequenceTool.toGroundedValue(arguments[1]), context);
                return map;
            }
        };
    }
}
