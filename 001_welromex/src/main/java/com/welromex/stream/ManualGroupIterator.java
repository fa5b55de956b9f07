package com.welromex.stream;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * A group iterator fixed at one group: a snapshot of the current item, position, grouping key
 * and current group of another group iterator, taken so that work started on another thread keeps
 * seeing that group while the original iterator moves on.
 */
public class ManualGroupIterator extends ManualIterator implements GroupIterator {

    private AtomicSequence currentGroupingKey;
    private SequenceExtent currentGroup;

    /**
     * Take a snapshot of the current state of a group iterator
     *
     * @param base    the group iterator, positioned on a group
     * @param context the context whose current iterator is the group iterator; it is asked for
     *                last() only when last() is asked for
     * @throws XPathException if the current group cannot be evaluated
     */
    public ManualGroupIterator(GroupIterator base, final XPathContext context) throws XPathException {
        // The current item and position are fixed here; the base iterator's later moves do not
        // change them.
        super(base.current(), base.position());
        // The group is read in full now, because the base iterator will move to the next group.
        currentGroup = new SequenceExtent(base.iterateCurrentGroup());
        // Null stands for "no grouping key", and hasCurrentGroupingKey reports that.
        currentGroupingKey = base.hasCurrentGroupingKey() ? base.getCurrentGroupingKey() : null;
        // last() is put off to the context and computed only when asked for. getLength is
        // synchronized on this finder, so calls from several threads run one at a time.
        setLastPositionFinder(new LastPositionFinder() {
            public synchronized int getLength() throws XPathException {
                return context.getLast();
            }
        });
    }

    public void setGroupSlot(int groupSlot) {
        // the group is held in the snapshot, not in a variable slot
    }

    public void setKeySlot(int keySlot) {
        // the key is held in the snapshot, not in a variable slot
    }

    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }

    public SequenceIterator<? extends Item> iterateCurrentGroup() throws XPathException {
        // Each call gives a new iterator over the same captured group, so the group can be read
        // more than once.
        return currentGroup.iterate();
    }

    public boolean hasCurrentGroup() {
        // Always true, because a group was captured when this object was made.
        return true;
    }

    public boolean hasCurrentGroupingKey() {
        return currentGroupingKey != null;
    }
}
