package com.welromex.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * CompiledFilterIterator filters a base iterator on the basis of the result of a boolean
 * predicate: the filtered iterator returns those items in the base sequence for which the
 * predicate is true. A subclass of this class must implement the matches() method, which
 * returns true if the current item (in the base sequence) is to be included in the result.
 */

public abstract class CompiledFilterIterator implements SequenceIterator {

    /**
     * Set by setSequence(); any call to next() or close() before that fails because this field is
     * still null.
     */
    protected SequenceIterator base;
    private int position = 0;
    private Item current = null;
    protected XPathContext filterContext = null;

    //////////////////////////////////////////////////////////////////////////////
    // The following methods need to be called after constructing the FilterIterator
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Set the base iterator (the iterator whose result is to be filtered)
     * @param base the base iterator
     * @param context context of evaluation
     */

    public final void setSequence(SequenceIterator base, XPathContext context) {
        this.base = base;
        // A minor context is used so that the filter can set its own current iterator without
        // disturbing the caller's focus.
        this.filterContext = context.newMinorContext();
        // matches() reads the candidate item through this context's current iterator, so it must
        // be the same object as base.
        filterContext.setCurrentIterator(base);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implement SequenceIterator
    //////////////////////////////////////////////////////////////////////////////

    /**
     * next() (used when positioning the iterator to the first item, or to the next item)
     * applies the filter condition to the base sequence, returning the next item that
     * satisfies the filter condition.
     *
     * @return the next item that satisfies the filter condition, or null if there are
     * no more such items
     */

    public final Item next() throws XPathException {
        while (true) {
            Item nextCandidate = base.next();
            if (nextCandidate == null) {
                current = null;
                // A position of -1 marks the iterator as exhausted; further calls keep asking
                // base, which is expected to go on returning null.
                position = -1;
                return null;
            }
            // matches() takes no argument: it sees the candidate as the current item of base,
            // through filterContext.
            if (matches()) {
                current = nextCandidate;
                // Counts only accepted items, so after base items A, B, C with only B and C
                // accepted, C is at position 2.
                position++;
                return current;
            }
        }
    }

    /**
     * Determine whether the current item meets the predicate. 
     *
     * @return true if the current item in the (unfiltered) base sequence is to
     * be included in the filtered sequence
     */

    protected abstract boolean matches() throws XPathException;        // Must be implemented in a subclass

    /*@Nullable*/ public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        base.close();
    }

    /**
     * Return an iterator over the results of the filter, starting at the same point
     * in the underlying sequence as the original filter iterator, and delivering the same
     * sequence of items.
     */

    public SequenceIterator getAnother() throws XPathException {
        CompiledFilterIterator another;
        try {
            another = (CompiledFilterIterator)getClass().newInstance();
            // Passes filterContext, not the caller's original context, so the new filter is built
            // on a minor context of this one's minor context; base.getAnother() replays the base
            // sequence from its start.
            another.setSequence(base.getAnother(), filterContext);
        } catch (InstantiationException e) {
            throw new XPathException("Instantiating compiled CompiledFilterIterator", e);
        } catch (IllegalAccessException e) {
            throw new XPathException("Instantiating compiled CompiledFilterIterator", e);
        }
        return another;
    }

    /**
     * Get properties of this iterator, as a bit-significant integer.
     *
     * @return the properties of this iterator. This will be some combination of
     *         properties such as {@link #GROUNDED}, {@link #LAST_POSITION_FINDER},
     *         and {@link #LOOKAHEAD}. It is always
     *         acceptable to return the value zero, indicating that there are no known special properties.
     *         It is acceptable for the properties of the iterator to change depending on its state.
     */

    public int getProperties() {
        return 0;
    }

}
