package com.welromex.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * An iterator that delivers one item for each item of a base sequence, as computed by
 * {@link #map}. Generated subclasses supply map() (for example to check the type of each item).
 * An instance is made with the no-argument constructor and then given its input through
 * {@link #setSequence}.
 */
public abstract class OneToOneMappingIterator implements SequenceIterator<Item> {

    /** The dynamic context for evaluating map() */
    public XPathContext context;

    /**
     * Null until setSequence() is called, so next(), close() and getAnother() must not be called
     * before it.
     */
    private SequenceIterator base;
    private Item current = null;
    private int position = 0;

    public OneToOneMappingIterator() {
    }

    /**
     * Supply the input sequence and the dynamic context
     * @param base the iterator over the input items
     * @param context the dynamic context
     */

    public void setSequence(SequenceIterator base, XPathContext context) {
        this.base = base;
        this.context = context;
    }

    /**
     * Map one input item to an output item
     * @param item the input item
     * @return the output item
     * @throws XPathException if the mapping fails (for example, on a type error)
     */

    public abstract Item map(Item item) throws XPathException;

    public Item next() throws XPathException {
        Item in = base.next();
        if (in == null) {
            current = null;
            // After the end, position() reports -1, following the SequenceIterator convention, and
            // current() reports null.
            position = -1;
            return null;
        }
        // map() runs once per input item as it is read, so a failure in map() is thrown out of
        // this next().
        current = map(in);
        position++;
        return current;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        base.close();
    }

    /**
     * Get another iterator over the same sequence: an instance of the same (generated) class over
     * a new iterator of the base sequence
     */

    public SequenceIterator<Item> getAnother() throws XPathException {
        try {
            // This needs the generated subclass to have an accessible no-argument constructor. The
            // new iterator starts again at position 0, but it shares the same context object.
            OneToOneMappingIterator another = getClass().newInstance();
            another.setSequence(base.getAnother(), context);
            return another;
        } catch (InstantiationException e) {
            throw new XPathException(e);
        } catch (IllegalAccessException e) {
            throw new XPathException(e);
        }
    }

    public int getProperties() {
        // No special properties are claimed, so callers will not ask this iterator for last() or
        // for a materialized value.
        return 0;
    }
}
