/*
 * Handles next-match as an apply-templates watch whose selection is a streaming pattern built from
 * the context item expression. getRule asks the mode for the rule that follows the current
 * template rule.
 */
package com.welromex.stream.watch;

import com.welromex.stream.StreamingPatternMaker;
import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

public class NextMatchWatch extends ApplyTemplatesWatch {

    public NextMatchWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) throws XPathException {
        super(expression, result, contextStack);
        List<String> reasonsForFailure = new ArrayList<String>();
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(
                new ContextItemExpression(), this.getContext().getConfiguration(), reasonsForFailure);
        // Only the first recorded reason is reported, even when pattern construction gives
        // several.
        if (!reasonsForFailure.isEmpty()){
            throw new XPathException(reasonsForFailure.get(0));
        }

        setSelection(pattern);
    }

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // The current template rule comes from the local context, so the search starts after the
        // rule being executed.
        return getMode().getNextMatchRule(node, getLocalContext().getCurrentTemplateRule(), getContext());
    }

}
