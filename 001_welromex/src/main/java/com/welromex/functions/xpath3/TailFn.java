package com.welromex.functions.xpath3;

import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Implements the XPath 3.0 function tail($seq): all the items of the sequence but the first; the
 * empty sequence if it has fewer than two.
 */
public class TailFn extends SystemFunctionCall {

    public ItemType getItemType(TypeHierarchy th) {
        return argument[0].getItemType(th);
    }

    public int computeSpecialProperties() {
        return argument[0].getSpecialProperties();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return TailIterator.make(argument[0].iterate(context), 2);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return SequenceTool.toLazySequence(TailIterator.make(arguments[0].iterate(), 2));
    }
}
