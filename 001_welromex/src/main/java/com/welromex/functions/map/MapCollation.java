package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implements map:collation($map): the URI of the collation under which the map compares string keys.
 */
public class MapCollation extends SimpleExtensionFunction {

    public MapCollation() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "collation"),
                SequenceType.SINGLE_STRING,
                MapType.SINGLE_MAP_TYPE);
    }

    /**
     * The argument is declared as exactly one map, so head() is never null here and the cast
     * holds. The URI is whatever the map reports, which is the codepoint collation URI unless a
     * subclass overrides getCollationName.
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                return new StringValue(((MapItem) arguments[0].head()).getCollationName());
            }
        };
    }
}
