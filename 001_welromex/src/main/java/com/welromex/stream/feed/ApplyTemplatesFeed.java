/*
 * Runs apply-templates inside the streaming pipeline, one pushed item at a time. The constructor
 * builds a single minor context over a ManualIterator. Each append points that iterator at the new
 * item, builds a fresh major context for it, and routes the context's output through an anonymous
 * SequenceWriter into the result Feed. The mode then picks a rule for the item: with no rule the
 * built-in rules run, otherwise the original template behind the rule's TemplateInversion action
 * is applied.
 */
package com.welromex.stream.feed;

import com.welromex.stream.TemplateInversion;

import java.util.Stack;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A pseudo-feed that implements the apply-templates operator within the streaming engine
 */
public class ApplyTemplatesFeed extends ItemFeed {

    XPathContext localContext;
    ManualIterator manual;

    public ApplyTemplatesFeed(ApplyTemplates expr, Feed result, Stack<XPathContext> contextStack) {
        super(expr, result, contextStack);
        // The minor context is derived once, from the top of the context stack when the feed is
        // built, and is reused for every item.
        localContext = contextStack.peek().newMinorContext();
        manual = new ManualIterator();
        localContext.setCurrentIterator(manual);
    }

    public void append(Item item) throws XPathException {
        manual.setContextItem(item);
        // The position counts the items appended so far and is not reset anywhere in this class.
        manual.incrementPosition();
        XPathContext context = localContext;
        XPathContextMajor c2;

        ApplyTemplates instruction = (ApplyTemplates) getExpression();
        Mode thisMode = instruction.getMode();
        // Parameters are evaluated against the feed's own context rather than the per-item
        // context, and are rebuilt for every item.
        ParameterSet params = Instruction.assembleParams(getContext(), instruction.getActualParams());
        ParameterSet tunnels = Instruction.assembleTunnelParams(getContext(), instruction.getTunnelParams());

        c2 = context.newContext();

        c2.setCurrentIterator(manual);

        SequenceWriter writer = new SequenceWriter(getPipelineConfiguration()) {
            @Override
            public void write(Item item) throws XPathException {
                ApplyTemplatesFeed.this.getResult().append(item);
            }
        };

        c2.setReceiver(writer);

        Rule rule = thisMode.getRule(item, c2);

        // No matching rule: the mode's built-in rules run, with the call's parameter and tunnel sets.
        if (rule == null) {
            thisMode.getBuiltInRuleSet().process(item, params, tunnels, c2, 0);
        } else {
            // The cast requires each rule in this mode to carry a TemplateInversion action; the
            // template that runs is the original one it wraps.
            TemplateInversion invertedHead = (TemplateInversion)rule.getAction();
            Template template = invertedHead.getOriginalTemplate();
            c2.setCurrentTemplateRule(rule);
            // The stack frame is opened before the parameters are set and the body applied, so the
            // template's local variables have their slots.
            c2.openStackFrame(template.getStackFrameMap());
            c2.setLocalParameters(params);
            c2.setTunnelParameters(tunnels);
            template.apply(c2);
        }
    }
 }
