package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An ItemMappingFeed applies an ItemMappingFunction to each item it receives, passing on the
 * result of the mapping unless it is null
 */
public class ItemMappingFeed extends ItemFeed {

    private ItemMappingFunction mapper;

    public ItemMappingFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    /**
     * This must be set before the first append, or append throws a NullPointerException.
     */
    public void setItemMappingFunction(ItemMappingFunction mapper) {
        this.mapper = mapper;
    }

    public void append(Item item) throws XPathException {
        Item mapped = mapper.mapItem(item);
        // A null mapping drops the item, so this Feed can filter as well as map.
        if (mapped != null) {
            getResult().append(mapped);
        }
    }
}
