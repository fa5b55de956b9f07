package com.welromex.functions.hof;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;

/**
 * Implements the XPath 3.0 function filter($seq, $f): the items of $seq for which $f returns true,
 * in order.
 */
public class FilterFn extends SystemFunctionCall {

    /**
     * The result holds items of the input sequence
     */
    public ItemType getItemType(TypeHierarchy th) {
        // Filtering only drops items, so the result has the item type of the input.
        return argument[0].getItemType(th);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The function argument is evaluated once, before any item is tested.
        FunctionItem f = (FunctionItem) argument[1].evaluateItem(context);
        return filter(argument[0].iterate(context), f, context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return SequenceTool.toLazySequence(filter(arguments[0].iterate(), (FunctionItem) arguments[1].head(), context));
    }

    private static SequenceIterator filter(SequenceIterator base, final FunctionItem f, final XPathContext context) {
        ItemMappingFunction<Item, Item> test = new ItemMappingFunction<Item, Item>() {
            public Item mapItem(Item item) throws XPathException {
                // Only the first item of the result is inspected. An empty result has no head and
                // so fails the boolean test with XPTY0004.
                Item result = f.call(context, new Sequence[]{item}).head();
                if (!(result instanceof BooleanValue)) {
                    throw new XPathException("The function supplied to filter() must return a single xs:boolean", "XPTY0004");
                }
                // Returning null drops the item from the mapped sequence.
                return ((BooleanValue) result).getBooleanValue() ? item : null;
            }
        };
        // The result is lazy: each item is tested only when the result iterator reaches it.
        return new ItemMappingIterator<Item, Item>(base, test);
    }
}
