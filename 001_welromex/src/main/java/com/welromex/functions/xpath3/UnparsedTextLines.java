package com.welromex.functions.xpath3;

import java.net.URI;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.functions.UnparsedText;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.UnparsedTextIterator;

/**
 * Implements the XPath 3.0 function unparsed-text-lines($href, $encoding?): the lines of the text
 * resource, each without its line ending. The URI is resolved against the static base URI; a
 * resource that cannot be read gives FOUT1170, an unknown encoding FOUT1190.
 */
public class UnparsedTextLines extends SystemFunctionCall {

    /**
     * Not evaluated at compile time: the result belongs to the run
     */
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    private String baseURI;

    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        super.checkArguments(visitor);
        baseURI = visitor.getStaticContext().getBaseURI();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item href = argument[0].evaluateItem(context);
        String encoding = argument.length > 1 ? argument[1].evaluateItem(context).getStringValue() : null;
        return lines(href, encoding, context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String encoding = arguments.length > 1 ? arguments[1].head().getStringValue() : null;
        return SequenceTool.toLazySequence(lines(arguments[0].head(), encoding, context));
    }

    private SequenceIterator lines(Item href, String encoding, XPathContext context) throws XPathException {
        if (href == null) {
            return EmptyIterator.emptyIterator();
        }
        try {
            URI absoluteURI = UnparsedText.getAbsoluteURI(href.getStringValue(), baseURI, context);
            return new UnparsedTextIterator(absoluteURI, context, encoding, this);
        } catch (XPathException e) {
            e.maybeSetErrorCode("FOUT1170");
            e.maybeSetLocation(this);
            throw e;
        }
    }
}
