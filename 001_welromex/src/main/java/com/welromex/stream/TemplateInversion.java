/*
 * Holds the streamed form of one template rule: the rule, its body as inverted by
 * ExpressionInverter, and the SlotManager for its local-variable frame. invert must run before
 * getWatch or explain, since both use body, which stays null until then. invert first rejects a
 * body that returns streamed nodes or calls last(). If inversion itself fails, it rethrows with
 * wording taken from the W3C check in Streamability.
 */
package com.welromex.stream;

import com.welromex.stream.watch.Watch;
import com.welromex.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;

/**
 * An object representing the top level of an inversion of a template, it also holds the SlotManager
 * for the frame for local variables
 */
public class TemplateInversion implements RuleTarget {

    private Configuration config;
    private Template originalTemplate;

    private Inversion body;

    /**
     * Stays null until setStackFrame is called.
     */
    private SlotManager stackFrame = null;

    public TemplateInversion(Template originalTemplate, Configuration config) {
        this.config = config;
        this.originalTemplate = originalTemplate;
    }

    /**
     * Get a watch for the inverted template body
     */
    public Watch getWatch(WatchManager wm, Stack<XPathContext> contextStack) throws XPathException {
        // Delegates to the inverted body, so it throws NullPointerException if invert has not run.
        return body.getWatch(wm, null, contextStack);
    }


    public Template getOriginalTemplate() {
        return originalTemplate;
    }

    /**
     * Invert the expressions that form the template's body
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the template cannot be inverted
     */
    public void invert() throws XPathException {
        ExpressionInverter inverter = new ExpressionInverter(config);
        if (ExpressionInverter.returnsStreamedNode(originalTemplate.getBody())) {
            XPathException err = new XPathException("Template body is an expression that returns nodes from the streamed input document", "SXST0063");
            err.setLocator(originalTemplate);
            throw err;
        }
        // this dependency indicates a call on last()
        if ((originalTemplate.getBody().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            XPathException err = new XPathException("Template body is not streamable, because it calls last()", "SXST0067");
            err.setLocator(originalTemplate);
            throw err;
        }
        try {
            body = inverter.invertExpression(originalTemplate.getBody());
        } catch (XPathException e) {
            // Reasons are discarded and extensions are disallowed here; the result only picks the
            // message wording.
            String frag = Streamability.isActuallyStreamable(originalTemplate, false, null) ? "although it is" : "and is not";
            XPathException e2 = new XPathException(
                    "Template rule cannot be streamed, " + frag + " guaranteed streamable according to W3C rules. " +
                            e.getMessage());
            // Code, locator and context are copied from the inverter's error so the rethrown error
            // points at the same place.
            e2.setErrorCode(e.getErrorCodeLocalPart());
            e2.setLocator(e.getLocator());
            e2.setXPathContext(e.getXPathContext());
            throw e2;
        }
    }

    public void setStackFrame(SlotManager frame) {
        stackFrame = frame;
    }

    public SlotManager getStackFrame() {
        return stackFrame;
    }

    public void explain(ExpressionPresenter presenter) {
        Expression exp = originalTemplate.getBody();
        presenter.emitAttribute("line", exp.getLineNumber() + "");
        presenter.emitAttribute("module", exp.getSystemId());
        presenter.emitAttribute("streaming", "true");
        // Emits the inverted body, then the original body.
        body.explain(presenter);
        exp.explain(presenter);
    }

}
