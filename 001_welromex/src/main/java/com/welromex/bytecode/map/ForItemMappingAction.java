package com.welromex.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * Superclass of the generated classes that map one item of the sequence of a "for" expression
 * to the single item of its return clause. The generated mapItem() binds the range variable
 * (and the position variable, counted in {@link #position}) in the {@link #context} and
 * evaluates the return clause.
 */
public abstract class ForItemMappingAction implements ItemMappingFunction<Item, Item> {

    /** The dynamic context in which the range variable is bound */
    public XPathContext context;

    /** The position of the last item mapped: 0 before the first */
    public int position = 0;

    public ForItemMappingAction() {
    }

    /**
     * Set the dynamic context for the evaluation
     * @param context the context of the "for" expression
     */

    public void setContext(XPathContext context) {
        // This must be called before the first mapItem(). It does not reset position, so counting
        // continues from whatever this instance last mapped.
        this.context = context;
    }
}
