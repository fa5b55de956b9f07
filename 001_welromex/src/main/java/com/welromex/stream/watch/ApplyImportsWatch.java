package com.welromex.stream.watch;

import com.welromex.stream.om.FleetingNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

/**
 * An ApplyImportsWatch is a Watch used for selected all events below the start tag of a node selected
 * by a matching template rule for a generated instruction that implements xsl:apply-imports.
 */
public class ApplyImportsWatch extends ApplyTemplatesWatch {

    /**
     * Create an ApplyImportsWatch
     * @param expression    the xsl:apply-imports instruction
     * @param result        the place where output of results is to be sent
     * @param contextStack  the context for expression evaluation (represented as a stack)
     */

    public ApplyImportsWatch(Expression expression, SequenceReceiver result, Stack<XPathContext> contextStack) throws XPathException {
        // The supplied expression, result and context stack are handled entirely by
        // ApplyTemplatesWatch.
        super(expression, result, contextStack);
        List<String> reasonsForFailure = new ArrayList<String>();
        Pattern pattern = new AnchorPattern();
        // The list is never filled here, so this branch does not throw as the code stands.
        if (!reasonsForFailure.isEmpty()) {
            throw new XPathException(reasonsForFailure.get(0));
        }
        // The anchor pattern selects only the node the watch is anchored on, so the rule search
        // runs once for that node.
        setSelection(pattern);
    }

    /**
     * Get the best matching template rule for a given node, considering only rules whose import
     * precedence lies below that of the current template rule
     * @param node      the node to which the template rule should apply
     * @return the best matching template rule
     */

    @Override
    protected Rule getRule(FleetingNode node) throws XPathException {
        // The rule search is limited to precedences strictly below the current template's. For
        // example, with a minimum of 2 and a current precedence of 5, rules at precedences 2 to 4
        // are considered.
        Rule currentRule = getLocalContext().getCurrentTemplateRule();
        int min = currentRule.getMinImportPrecedence();
        int max = currentRule.getPrecedence() - 1;
        return getMode().getRule(node, min, max, getContext());
    }

}
