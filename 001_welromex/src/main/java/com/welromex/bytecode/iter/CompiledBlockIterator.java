package com.welromex.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract superclass for block iterators that are generated
 * at run-time as byte code
 */

public abstract class CompiledBlockIterator implements SequenceIterator {

    /*@Nullable*/ protected XPathContext context;  // this is the invoking context
    /**
     * Holds the item last returned by next(); subclasses must update it themselves, since
     * current() only reads this field.
     */
    protected Item current = null;
    /**
     * Starts at 0 before the first call to next(); subclasses are expected to advance it so that
     * the first item is at position 1.
     */
    protected int position = 0;
    /**
     * Resumption point used by generated subclasses between calls to next(); a fresh iterator
     * always starts in state 0.
     */
    protected int state = 0;

    /**
     * Iterator over a sub-expression that is only partly consumed, so that next() can carry on
     * from it on the following call.
     */
    protected SequenceIterator currentIterator = null;

    /**
     * Constructor invoked by subclasses. Subclasses are expected to handle their
     * own sub-expression evaluation.
     */

    public CompiledBlockIterator() {
    }

    /**
     * Create a compiled form of a block iterator
     * @param context the XPath dynamic context to be used for evaluation
     */

    public CompiledBlockIterator(/*@NotNull*/ XPathContext context) {
        this.context = context;
    }

    /**
     * Get the XPath dynamic context used for evaluation
     * @return the original XPath dynamic context used for evaluation
     */

    /*@Nullable*/ public XPathContext getContext() {
        return context;
    }

    /**
     * Set the XPath dynamic context used for evaluation
     * @param context the original XPath dynamic context used for evaluation
     */

    public void setContext(/*@Nullable*/ XPathContext context) {
        this.context = context;
    }

    /**
     * Abstract method to be supplied by subclasses: get the next item in the sequence.
     *
     * @return the next item, or null if there are no more items.
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs retrieving the next item
     */

    /*@Nullable*/ public abstract Item next() throws XPathException;

    /**
     * Get the current item in the sequence.
     *
     * @return the item most recently returned by next()
     */

    /*@Nullable*/ public Item current() {
        return current;
    }

    /**
     * Get the current position.
     *
     * @return the position of the current item (the item most recently returned
     *         by next()), starting at 1 for the first item
     */

    public int position() {
        return position;
    }

    /**
     * Close the iterator
     */

    public void close() {
    }

    /**
     * Return an iterator over the results of the block
     */

    public SequenceIterator getAnother() throws XPathException {

        CompiledBlockIterator another;
        try {
            // Needs a public no-argument constructor in the generated subclass; reflection cannot
            // pass the context, so it is copied across on the next line.
            another = this.getClass().newInstance();
            // Only the context is carried over; current, position, state and currentIterator start
            // fresh, so the copy restarts the block from its first item.
            another.context = this.context;
        } catch (InstantiationException e) {
            throw new XPathException(e);
        } catch (IllegalAccessException e) {
            throw new XPathException(e);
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
