package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.RetainingFeed;
import com.welromex.stream.om.FleetingNode;
import com.welromex.validate.AbstractWatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * Sends each node to every branch whose own pattern matches, and copies the branches' retained
 * results to the destination in branch order on close.
 */
public class ForkingWatch extends AbstractWatch {

    private Watch[] children;
    private RetainingFeed[] buffers;
    private Feed destination;
    private WatchManager watchManager;

    private Stack<IntSet> matchStack = new Stack<IntSet>();

    /**
     * Construct a forking watch
     * @param watchManager the WatchManager
     * @param children the child watches
     * @param buffers the corresponding buffers
     * @param destination the feed to which the buffered results are copied on close
     * @throws XPathException if the selection pattern cannot be built
     */

    public ForkingWatch(WatchManager watchManager, Watch[] children, RetainingFeed[] buffers, Feed destination) throws XPathException {
        this.watchManager = watchManager;
        this.children = children;
        this.buffers = buffers;
        this.destination = destination;
        // Assumes at least one child; with an empty array this throws. The union only decides
        // which nodes reach this watch, and each branch is tested again later.
        Pattern selection = children[0].getSelection();
        for (int i = 1; i < children.length; i++) {
            selection = new UnionPattern(selection, children[i].getSelection());
        }
        setSelection(selection);
    }

    /**
     * The anchor goes only to the children; this watch does not keep one.
     */
    @Override
    public void setAnchorNode(FleetingNode anchor) {
        for (Watch w : children) {
            w.setAnchorNode(anchor);
        }
    }

    @Override
    public void open() throws XPathException {

        // open the destination and the children
        destination.open();
        for (Watch w : children) {
            w.open();
        }
    }

    @Override
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        XPathContext context = watchManager.getXPathContext();
        for (Watch w : children) {
            // we check separately whether each pattern matches the node
            if (w.getSelection().matches(node, context)) {
                w.notifySelectedLeafNode(node, locationId);
            }
        }
    }

    @Override
    public void close() throws XPathException {

        // close the children
        // copy the results into the destination
        // close the destination
        for (Watch w : children) {
            w.close();
        }
        // Buffers are drained after all children close, so each branch's output is complete and
        // whole branches appear in buffer order, not interleaved.
        for (RetainingFeed b : buffers) {
            for (Item item : b.getValue()) {
                destination.append(item);
            }
        }
        destination.close();
    }

    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        XPathContext context = watchManager.getXPathContext();
        // The indices of the matching branches are saved so that the end event reaches exactly the
        // branches that saw the start, even if matching would now differ.
        IntSet matches = new IntArraySet();
        List<Receiver> receivers = new ArrayList<Receiver>();
        for (int i=0; i<children.length; i++) {
            Watch w = children[i];
            // we check separately whether each pattern matches the node
            if (w.getSelection().matches(node, context)) {
                Receiver r = w.startSelectedParentNode(node, locationId);
                if (r != null) {
                    receivers.add(r);
                }
                matches.add(i);
            }
        }
        matchStack.push(matches);
        if (receivers.size() == 0) {
            // indicates that children will receive the output from selected nodes
            return null;
        } else if (receivers.size() == 1) {
            // indicates that the watch that accepts this node is returning a receiver to which we should delegate for this subtree of the document
            return receivers.get(0);
        } else  {
            // Two branches cannot both take the same subtree's events through one returned
            // receiver.
            throw new XPathException("Saxon restriction in xsl:fork: cannot pass the same data to more than one branch of the fork");
        }
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        IntSet matches = matchStack.pop();
        IntIterator iter = matches.iterator();
        while (iter.hasNext()) {
            int i = iter.next();
            children[i].endSelectedParentNode(locationId);
        }
    }



}
