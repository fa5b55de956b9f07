/*
 * Implements the iterate instruction over a pushed sequence. open runs the initial expression in
 * the outer context, then pushes a new context over a ManualIterator onto the shared context
 * stack. Each appended item becomes the context item for one run of the controlled body, whose
 * output goes to the result. A break is detected through the tail-call function left in the local
 * context; after a break, remaining items are ignored and the completion expression is skipped,
 * and close pops the context that open pushed.
 */
package com.welromex.stream.feed;

import com.welromex.xslt3.instruct.BreakInstr;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.Stack;

import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A <tt>IterateFeed</tt> is a kind of Feed that implements the iterate instruction
 */
public class IterateFeed extends ItemFeed {

    Expression step;
    XPathContext localContext;
    ManualIterator manual;
    boolean broken;

    public IterateFeed(Expression expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        step = ((ContextSwitchingExpression) expr).getControlledExpression();
    }

    public void open() throws XPathException {
        super.open();
        broken = false;
        XPathContext outerContext = getContext();
        ((IterateInstr) getExpression()).getInitialExpression().process(outerContext);
        localContext = outerContext.newContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
        // close pops this context, so every open must be paired with a close.
        getContextStack().push(localContext);
    }

    public void append(Item item) throws XPathException {
        if (broken) {
            return;
        }
        manual.setContextItem(item);
        manual.incrementPosition();
        SequenceIterator iter = step.iterate(localContext);
        Item i;
        while ((i = iter.next()) != null) {
            getResult().append(i);
        }
        UserFunction fn = ((XPathContextMajor)localContext).getTailCallFunction();
        // A tail-call function carrying the break name after the body has run means the body
        // executed a break, and later appends return at once.
        if (fn != null && fn.getFunctionName().equals(BreakInstr.SAXON_BREAK)) {
            broken = true;
        }
    }

    public void close() throws XPathException {
        // The completion expression runs against the top of the stack, which is the local context
        // pushed at open, before that context is popped.
        if (!broken) {
            ((IterateInstr) getExpression()).getOnCompletionExpression().process(getContextStack().peek());
        }
        getContextStack().pop();
        super.close();
    }
}
