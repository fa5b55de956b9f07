/*
 * Streams for-each-group by making each selected node the context item and letting the subclass's
 * isStartOfNewGroup decide whether it opens a group. If the output feed is an ItemFeed, each group
 * is one open/close span of that feed. In that case each node's subtree is built into a TinyTree
 * and appended as a single item. Otherwise the result receiver is closed and reopened per group,
 * and subtree events go straight to it. open pushes the local context and opens the outer feed;
 * close ends the last group, pops that context and closes the outer feed.
 */
package com.welromex.stream.watch;

import com.welromex.stream.feed.Feed;
import com.welromex.stream.feed.ItemFeed;
import com.welromex.stream.om.FleetingNode;

import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.GroupVariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

public abstract class GroupingWatch  extends EventPushingWatch {

    private XPathContext localContext;
    private ForEachGroup controllingExpression;
    private WatchManager watchManager;
    private Feed outerFeed;
    private ItemFeed innerFeed;
    private TinyBuilder builder;
    /**
     * Passed to isStartOfNewGroup as !started, so the first selected node always opens a group;
     * reset in close.
     */
    private boolean started = false;
    /**
     * Group position, advanced only on the item-feed path, so the third group gets position 3.
     */
    private int groupNumber = 0;

    public GroupingWatch(GroupVariableReference expression,
                         Feed out, Stack<XPathContext> contextStack) {
        // The result receiver is taken from the top context on the stack, or null if the stack is
        // empty.
        super(expression,
                contextStack.isEmpty() ? null :
                contextStack.peek().getReceiver(),
                contextStack);
        if (out instanceof ItemFeed) {
            innerFeed = (ItemFeed) out;
        }
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    public void setOuterFeed(Feed out) {
        outerFeed = out;
    }

    protected XPathContext getLocalContext() {
        return localContext;
    }

    public void setControllingExpression(net.sf.saxon.expr.instruct.ForEachGroup controllingExpression) {
        this.controllingExpression = controllingExpression;
    }

    public ForEachGroup getControllingExpression() {
        return controllingExpression;
    }

    @Override
    public void open() throws XPathException {
        localContext = getContext().newContext();
        ManualIterator iter = new ManualIterator();
        localContext.setCurrentIterator(iter);
        getContextStack().push(localContext);
        outerFeed.open();
    }

    public Receiver startSelectedParentNode(FleetingNode node,
                                            int locationId)
            throws XPathException {
        if (innerFeed != null) {
            // innerFeed is non-null when the output feed consumes items: each
            // selected node is built into a tree and appended to it as an item
            XPathContext context = getLocalContext();
            ManualIterator manual = (ManualIterator) context.getCurrentIterator();
            manual.setContextItem(node);
            if (isStartOfNewGroup(!started, context)) {
                manual.setPosition(++groupNumber);
                // The previous group's span is closed before the next opens; the first group has
                // nothing to close.
                if (started) {
                    innerFeed.close();
                }
                innerFeed.open();
            }
            started = true;
            // A new builder per node; returning it makes the node's subtree events build that
            // tree.
            builder = new TinyBuilder(getPipelineConfiguration());
            builder.open();
            return builder;
        } else {
            XPathContext context = getLocalContext();
            ((ManualIterator) context.getCurrentIterator()).setContextItem(node);
            if (isStartOfNewGroup(!started, context)) {
                if (started) {
                    getResult().close();
                }
                getResult().open();
            }
            started = true;
            return getResult();
        }
    }

    public void endSelectedParentNode(int locationId) throws XPathException {
        // The builder is only set on the item-feed path; its root is the tree built for the node
        // whose end just arrived.
        if (builder != null) {
            builder.close();
            innerFeed.append(builder.getCurrentRoot());
        }
    }


    @Override
    public void close() throws XPathException {
        // An empty selection opens no group, so nothing is closed in that case.
        if (started) {
            if (innerFeed != null) {
                innerFeed.close();
            } else {
                getResult().close();
            }
            started = false;
        }
        getContextStack().pop();
        outerFeed.close();
    }


    /**
     * Called exactly once per selected node, with the context item already set; implementations
     * may update state such as the current key.
     */
    protected abstract boolean isStartOfNewGroup(boolean atStart, XPathContext context) throws XPathException;

}
