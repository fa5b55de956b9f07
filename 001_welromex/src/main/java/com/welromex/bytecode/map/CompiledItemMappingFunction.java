package com.welromex.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract superclass for subclasses of an executable map expression that are generated
 * at run-time as byte code
 */

public abstract class CompiledItemMappingFunction implements ItemMappingFunction {

    /**
     * Map one item to a sequence.
     *
     * @param item The node to be mapped.
     * @return either (a) an XPathValue, representing the result of the mapping in the
     *         case where the mapping delivers a single item, or (b) an iterator over
     *         a sequence of items; or (c) null in the case where the mapping delivers
     *         an empty sequence.
     * @throws net.sf.saxon.trans.XPathException
     *          in the event of a dynamic error being detected in the XPath expression that calls
     *          this function
     */

    /*@Nullable*/ public abstract Item mapItem(/*@NotNull*/ Item item) throws XPathException;

}
