package com.welromex.expr.ee;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:for-each instruction with a number of threads (saxon:threads): the action is evaluated
 * for the selected items in parallel, each in its own copy of the dynamic context and into its own
 * buffer; the buffers are then written to the output in the order of the items, so the result is
 * the same as that of the sequential instruction.
 */
public class MultithreadedForEach extends ForEach {

    /**
     * Create a multithreaded for-each
     * @param select the select expression
     * @param action the action evaluated for each selected item
     * @param containsTailCall true if the action ends with a tail call (ignored: each item is
     *                         evaluated in full in its own thread)
     * @param threads the expression giving the number of threads
     */

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        // The tail-call flag is always passed as false because each item's action is run in full
        // inside a worker task, where a returned tail call would have nowhere to go.
        super(select, action, false, threads);
    }

    /**
     * The instruction is made by the optimizer once its operands are optimized; optimizing it
     * again (which would make it multithreaded again) is not needed.
     */

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) {
        // Returning this keeps the operands exactly as the optimizer left them.
        return this;
    }

    public Expression copy() {
        return new MultithreadedForEach(select.copy(), action.copy(), false, threads == null ? null : threads.copy());
    }

    public TailCall processLeavingTail(final XPathContext context) throws XPathException {
        // The selection is read in full first, so the number of items is known before any task
        // starts and every task can report it as last().
        GroundedValue items = SequenceExtent.makeSequenceExtent(select.iterate(context));
        List<List<Item>> results = runInParallel(numberOfThreads(threads, context), items, context, new ItemTask() {
            public void process(XPathContextMajor c2, Item item, int position, int last) throws XPathException {
                FocusIterator focus = new FocusIterator(item, position, last);
                // The focus is moved onto its one item before the action runs; until then the
                // context item and position() are not set.
                focus.next();
                c2.setCurrentIterator(focus);
                // Within for-each there is no current template rule, as in the sequential
                // instruction.
                c2.setCurrentTemplateRule(null);
                c2.setOrigin(MultithreadedForEach.this);
                action.process(c2);
            }
        });
        // Only this thread writes to the caller's receiver, and only after every task has
        // finished, so the output order is the item order whatever order the tasks finish in.
        writeResults(results, context.getReceiver(), getLocationId());
        // Null means no tail call is left for the caller to run.
        return null;
    }

    /**
     * Evaluate the number of threads
     */

    static int numberOfThreads(Expression threads, XPathContext context) throws XPathException {
        if (threads == null) {
            return 1;
        }
        // Whitespace is trimmed first, so " 4 " gives 4 threads.
        String s = Whitespace.trim(threads.evaluateAsString(context));
        try {
            // Zero or a negative number gives one thread, e.g. "0" or "-3" gives 1; "2.5" or a
            // number outside the int range fails with SXWN9016.
            return Math.max(1, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            XPathException err = new XPathException("The number of threads must be an integer: " + s);
            err.setErrorCode("SXWN9016");
            throw err;
        }
    }

    /**
     * The work done for one item, in a context of its own
     */

    interface ItemTask {
        void process(XPathContextMajor c2, Item item, int position, int last) throws XPathException;
    }

    /**
     * Run a task for each item, in a pool of the given number of threads. Each task gets a new
     * major context with its own copy of the local variables and writes to its own buffer.
     * @return the items written by each task, in the order of the items
     */

    static List<List<Item>> runInParallel(int threads, GroundedValue items, final XPathContext context,
                                          final ItemTask task) throws XPathException {
        final int last = items.getLength();
        List<List<Item>> results = new ArrayList<List<Item>>(last);
        // With no items, no pool is created and the result is an empty list.
        if (last == 0) {
            return results;
        }
        // The pool is never larger than the number of items, e.g. 8 threads over 3 items starts 3
        // threads.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, last));
        try {
            List<Future<List<Item>>> futures = new ArrayList<Future<List<Item>>>(last);
            for (int i = 0; i < last; i++) {
                final Item item = items.itemAt(i);
                // Positions are 1-based, as position() reports them.
                final int position = i + 1;
                futures.add(pool.submit(new Callable<List<Item>>() {
                    public List<Item> call() throws XPathException {
                        XPathContextMajor c2 = context.newContext();
                        // Each task takes its frame from its own copy() of the caller's, so the
                        // slots it sets go into that frame and not into the caller's frame object.
                        StackFrame frame = context.getStackFrame().copy();
                        c2.setStackFrame(frame.getStackFrameMap(), frame.getStackFrameValues());
                        // Each task writes into its own buffer; no receiver is shared between
                        // threads.
                        SequenceOutputter out = new SequenceOutputter(
                                context.getController().makePipelineConfiguration());
                        c2.setReceiver(out);
                        out.open();
                        task.process(c2, item, position, last);
                        // The buffer is closed before its list is returned.
                        out.close();
                        return out.getList();
                    }
                }));
            }
            // Results are collected in submission order, which is item order. If several items
            // fail, the error reported is that of the failing item with the lowest position.
            for (Future<List<Item>> f : futures) {
                results.add(f.get());
            }
            return results;
        } catch (InterruptedException e) {
            throw new XPathException(e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the caller sees the action's own XPathException with its
            // error code; runtime exceptions are rethrown as they are, and any other cause is
            // wrapped.
            if (e.getCause() instanceof XPathException) {
                throw (XPathException) e.getCause();
            } else if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new XPathException(e.getCause());
        } finally {
            // Called on success and on failure alike: after a failure, running tasks are
            // interrupted and queued ones never start.
            pool.shutdownNow();
        }
    }

    /**
     * Write the buffered results to the output, in order
     */

    static void writeResults(List<List<Item>> results, SequenceReceiver out, int locationId) throws XPathException {
        for (List<Item> result : results) {
            for (Item item : result) {
                out.append(item, locationId, NodeInfo.ALL_NAMESPACES);
            }
        }
    }

    /**
     * The focus for one item: an iterator over that item alone whose position and last are
     * those of the item in the whole selected sequence
     */

    static class FocusIterator implements SequenceIterator<Item>, LastPositionFinder<Item> {

        private final Item item;
        private final int itemPosition;
        private final int last;
        /**
         * Position is 0 before the first next(), the item's place in the whole sequence after it,
         * and -1 once the iterator is exhausted.
         */
        private int position = 0;

        FocusIterator(Item item, int itemPosition, int last) {
            this.item = item;
            this.itemPosition = itemPosition;
            this.last = last;
        }

        public Item next() {
            if (position == 0) {
                // For the third of five items, position() gives 3 and getLength() gives 5.
                position = itemPosition;
                return item;
            }
            // A second next() ends the iteration, after which current() returns null.
            position = -1;
            return null;
        }

        public Item current() {
            return position > 0 ? item : null;
        }

        public int position() {
            return position;
        }

        public void close() {
        }

        /**
         * The new iterator starts again before the same item.
         */
        public SequenceIterator<Item> getAnother() {
            return new FocusIterator(item, itemPosition, last);
        }

        public int getProperties() {
            // Declared so that last() can be taken from getLength(), which gives the length of the
            // whole selection and not 1.
            return LAST_POSITION_FINDER;
        }

        public int getLength() {
            return last;
        }
    }
}
