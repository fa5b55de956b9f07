package com.welromex.functions.map;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements map:new(), map:new($maps) and map:new($maps, $collation): a map holding the entries of
 * all the supplied maps, an entry of a later map replacing one of an earlier map with the same key.
 * String keys of the new map are compared under the given collation (by default, codepoints).
 */
public class MapNew extends SimpleExtensionFunction {

    public MapNew() {
        super(new StructuredQName("map", NamespaceConstant.MAP_FUNCTIONS, "new"), 0, 2,
                MapType.SINGLE_MAP_TYPE,
                SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE),
                SequenceType.SINGLE_STRING);
    }

    public boolean trustResultType() {
        return true;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String collationName = NamespaceConstant.CODEPOINT_COLLATION_URI;
                StringCollator collation = CodepointCollator.getInstance();
                // With zero or one argument, string keys are compared by codepoint. Only an
                // explicit second argument selects another collation, and it must be known to the
                // context, or FOCH0002 is raised.
                if (arguments.length == 2) {
                    collationName = arguments[1].head().getStringValue();
                    collation = context.getCollation(collationName);
                    if (collation == null) {
                        throw new XPathException("Unknown collation " + collationName, "FOCH0002");
                    }
                }
                ImmutableMap result = new ImmutableMap(collationName, collation);
                // map:new() with no arguments returns the empty map.
                if (arguments.length == 0) {
                    return result;
                }
                SequenceIterator maps = arguments[0].iterate();
                Item next;
                // Maps are copied entry by entry in argument order, so for a key held by several
                // maps the entry put last comes from the latest map. Each entry goes into the
                // result, whose own collation then decides which keys count as the same.
                while ((next = maps.next()) != null) {
                    MapItem map = (MapItem) next;
                    UnfailingIterator<? extends AtomicValue> keys = map.keys();
                    AtomicValue key;
                    while ((key = keys.next()) != null) {
                        result.inSituPut(key, map.get(key, context), context);
                    }
                }
                return result;
            }
        };
    }
}
