package com.welromex.bytecode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Superclass of the classes that CompilerService generates for a compiled expression. The
 * generated class overrides the evaluation methods that were asked for (iterate, evaluateItem,
 * effectiveBooleanValue, process); the versions here derive the others from them, so a compiled
 * expression can be evaluated in any mode.
 */
public abstract class GeneratedCode {

    private Configuration config;

    public GeneratedCode() {
    }

    /**
     * Give the generated code access to the configuration
     * @param config the Configuration used when compiling
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Evaluate the expression as a sequence. Generated code overrides this; this version runs
     * the expression in push mode and iterates over the items it wrote.
     * @param context the dynamic context
     * @return an iterator over the result
     * @throws XPathException if a dynamic error occurs
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // A minor context is used so that setting the receiver below does not replace the receiver
        // of the caller's context.
        XPathContext c2 = context.newMinorContext();
        SequenceOutputter seq = new SequenceOutputter(context.getConfiguration().makePipelineConfiguration());
        c2.setReceiver(seq);
        seq.open();
        // iterate() and process() each default to the other, so a generated class must override at
        // least one of them; otherwise the two call each other until the stack overflows.
        process(c2);
        seq.close();
        return seq.iterate();
    }

    /**
     * Evaluate the expression as a single item (the first item of the result, or null if it is
     * empty)
     * @param context the dynamic context
     * @return the first item, or null
     * @throws XPathException if a dynamic error occurs
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Only the first item is read: further items are ignored rather than raising an error, and
        // an empty result gives null.
        return iterate(context).next();
    }

    /**
     * Get the effective boolean value of the expression
     * @param context the dynamic context
     * @return the effective boolean value
     * @throws XPathException if a dynamic error occurs, or the value has no effective boolean value
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    /**
     * Test whether a sequence can be read to its end without a dynamic error; used by the
     * generated code of "castable as" a list type, which overrides it with the same logic.
     * @param iter the sequence
     * @return true if reading the whole sequence raised no error
     */

    public boolean effectiveBooleanValue(SequenceIterator iter) {
        try {
            // Items are read and discarded, because only whether an error arises matters. An empty
            // sequence gives true.
            while (iter.next() != null) {
                // read on
            }
            return true;
        } catch (XPathException e) {
            return false;
        }
    }

    /**
     * Evaluate the expression in push mode, writing its result to the current receiver
     * @param context the dynamic context
     * @throws XPathException if a dynamic error occurs
     */

    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        SequenceReceiver out = context.getReceiver();
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            // The second argument is the location id, and 0 gives none. Every item is copied with
            // all its namespaces.
            out.append(item, 0, NodeInfo.ALL_NAMESPACES);
        }
    }
}
