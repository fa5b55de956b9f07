package com.welromex.functions.xpath3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;

/**
 * Implements the XPath 3.0 function head($seq): the first item of the sequence, or the empty sequence
 * if it is empty.
 */
public class HeadFn extends SystemFunctionCall {

    /**
     * head returns one of the argument's items unchanged, so the item type and special properties
     * are the argument's.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return argument[0].getItemType(th);
    }

    public int computeSpecialProperties() {
        return argument[0].getSpecialProperties();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Only the first item is read. For an empty sequence, next() gives null, which here stands
        // for the empty result.
        return argument[0].iterate(context).next();
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item head = arguments[0].head();
        return head == null ? EmptySequence.getInstance() : head;
    }
}
