package com.welromex.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * Superclass of the generated classes that map one item of the sequence of a "for" expression
 * to the sequence that its return clause yields. The generated map() binds the range variable
 * (and the position variable, counted in {@link #position}) in the {@link #context} and
 * returns an iterator over the return clause.
 */
public abstract class ForSequenceMappingAction implements MappingFunction<Item, Item> {

    /** The dynamic context in which the range variable is bound */
    public XPathContext context;

    /** The position of the last item mapped: 0 before the first */
    public int position = 0;

    public ForSequenceMappingAction() {
    }

    /**
     * Set the dynamic context for the evaluation
     * @param context the context of the "for" expression
     */

    public void setContext(XPathContext context) {
        // This must be called before the first map(). It does not reset position, so the position
        // variable keeps counting from whatever this instance last mapped.
        this.context = context;
    }
}
