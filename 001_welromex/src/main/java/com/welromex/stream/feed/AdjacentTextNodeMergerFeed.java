package com.welromex.stream.feed;

import java.util.Stack;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * An AdjacentTextNodeMergerFeed merges each run of adjacent text nodes in its input into a single
 * text node, and drops text nodes that are (or merge to) zero length; other items pass unchanged
 */
public class AdjacentTextNodeMergerFeed extends ItemFeed {

    /**
     * The text of the current run of adjacent text nodes, or null when the last item was not text
     */
    private FastStringBuffer pendingText = null;

    public AdjacentTextNodeMergerFeed(Expression expression, Feed result, Stack<XPathContext> contextStack) {
        super(expression, result, contextStack);
    }

    public void append(Item item) throws XPathException {
        // Only text nodes are gathered; atomic values and other nodes end the current run.
        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT) {
            if (pendingText == null) {
                // The buffer is made lazily. Null means "no run", which is kept apart from a run
                // whose text is empty.
                pendingText = new FastStringBuffer(FastStringBuffer.SMALL);
            }
            pendingText.append(item.getStringValueCS());
        } else {
            // Flushing first keeps the order: the merged text goes out before the item that ended
            // the run.
            flush();
            getResult().append(item);
        }
    }

    public void close() throws XPathException {
        // Without this flush, a run of text at the end of the input would be lost.
        flush();
        super.close();
    }

    private void flush() throws XPathException {
        if (pendingText != null) {
            // For example, "" and "" give no node, while "a", "" and "b" give one text node "ab".
            if (pendingText.length() > 0) {
                Orphan text = new Orphan(getContext().getConfiguration());
                text.setNodeKind(Type.TEXT);
                text.setStringValue(pendingText);
                getResult().append(text);
            }
            // Reset even when nothing was written, so the next text node starts a new run.
            pendingText = null;
        }
    }
}
