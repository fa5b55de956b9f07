package com.welromex.serialize;

import com.welromex.functions.map.MapItem;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.CollationMap;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;

/**
 * SequenceWrapper used in Saxon-PE. In addition to the standard behaviour, it wraps map items
 * as result:map elements containing a result:map-entry for each key/value pair.
 */
public class SequenceWrapperPE extends SequenceWrapper {

    private FingerprintedQName resultMap;
    private FingerprintedQName resultMapEntry;
    private FingerprintedQName resultMapKey;
    private FingerprintedQName resultMapValue;

    public SequenceWrapperPE(Receiver destination) {
        super(destination);
    }

    /**
     * The element names are built here, so append must not be called for a map before open.
     */
    @Override
    public void open() throws XPathException {
        super.open();
        resultMap = new FingerprintedQName("result", RESULT_NS, "map");
        resultMapEntry = new FingerprintedQName("result", RESULT_NS, "map-entry");
        resultMapKey = new FingerprintedQName("result", RESULT_NS, "map-key");
        resultMapValue = new FingerprintedQName("result", RESULT_NS, "map-value");
    }

    /**
     * Append an arbitrary item (node, atomic value or map) to the output
     *
     * @param item      the item to be appended
     * @param locationId the location of the instruction that is generating this sequence
     * @param copyNamespaces if the item is an element node, this indicates whether its
     *                       namespaces need to be copied
     */
    @Override
    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        // A map becomes a result:map element holding one result:map-entry per key, each with a
        // result:map-key and a result:map-value child. An empty map yields an empty result:map.
        if (item instanceof MapItem) {
            Receiver out = getDestination();
            // A fresh context is created for each map and used only for the value lookups below.
            XPathContext context = new EarlyEvaluationContext(getConfiguration(),
                    new CollationMap(getConfiguration()));
            out.startElement(resultMap, Untyped.getInstance(), 0, 0);
            MapItem map = (MapItem)item;
            SequenceIterator<? extends AtomicValue> keys = map.keys();
            while (true) {
                AtomicValue key = keys.next();
                if (key == null) {
                    break;
                }
                out.startElement(resultMapEntry, Untyped.getInstance(), 0, 0);
                out.startElement(resultMapKey, Untyped.getInstance(), 0, 0);
                append(key);
                out.endElement();
                out.startElement(resultMapValue, Untyped.getInstance(), 0, 0);
                // Every item of the entry's value is appended separately inside map-value; an
                // empty value leaves map-value empty.
                SequenceIterator value = map.get(key, context).iterate();
                while (true) {
                    Item valItem = value.next();
                    if (valItem == null) {
                        break;
                    }
                    append(valItem);
                }
                // These two end calls close map-value and then map-entry, matching the start order
                // above.
                out.endElement();
                out.endElement();
            }
            out.endElement();
        } else {
            super.append(item, locationId, copyNamespaces);
        }
    }

}
