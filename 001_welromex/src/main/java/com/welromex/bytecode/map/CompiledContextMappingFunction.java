package com.welromex.bytecode.map;

import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
* Abstract superclass for subclasses of an executable map expression that are generated
* at run-time as byte code
*/

public abstract class CompiledContextMappingFunction implements ContextMappingFunction {

    /**
     * Map one item to a sequence.
     *
     * @param context The processing context
     * @return either (a) an XPathValue, representing the result of the mapping in the
     *         case where the mapping delivers a single item, or (b) an iterator over
     *         a sequence of items; or (c) null in the case where the mapping delivers
     *         an empty sequence.
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */

    /*@Nullable*/ public abstract SequenceIterator map(XPathContext context) throws XPathException;

}
