package com.welromex.stream;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

/**
 * A SequenceWriter that passes an item on to the underlying writer only if the filter
 * expression is true when evaluated with that item as the context item.
 */

public class SequenceFilter extends SequenceWriter {

    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    public SequenceFilter(SequenceWriter out, XPathContext context, Expression filter) {
        super(out.getPipelineConfiguration());
        this.writer = out;
        this.context = context;
        this.filter = filter;
    }

    @Override
    public void write(Item item) throws XPathException {
        // A new context per item, so making the item the context item leaves the caller's focus
        // untouched.
        XPathContext childContext = context.newContext();
        SequenceIterator iter = SingletonIterator.makeIterator(item);
        iter.next(); // position the iterator on the item so that it becomes the context item
        childContext.setCurrentIterator(iter);
        // Items for which the filter is false are dropped silently.
        if (filter.effectiveBooleanValue(childContext)) {
            writer.write(item);
        }
    }
}
