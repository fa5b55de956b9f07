package com.welromex.functions.xpath3;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Implements the XPath 3.0 function parse-xml($arg): parses the string as a well-formed XML document
 * and returns its document node, whose base URI is the static base URI of the call. A string that is
 * not well-formed gives the error FODC0006.
 */
public class ParseXml extends SystemFunctionCall {

    /**
     * Not evaluated at compile time: the result belongs to the run
     */
    public Expression preEvaluate(ExpressionVisitor visitor) {
        return this;
    }

    /**
     * baseURI is set during static checking, so the base URI is that of the call in the query or
     * stylesheet.
     */
    protected String baseURI;

    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        super.checkArguments(visitor);
        baseURI = visitor.getStaticContext().getBaseURI();
    }

    /**
     * A new document is made on each call
     */
    public int computeSpecialProperties() {
        // Clearing NON_CREATIVE marks the call as creating new nodes, so two calls on the same
        // string give distinct documents.
        return super.computeSpecialProperties() & ~StaticProperty.NON_CREATIVE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return parse(argument[0].evaluateItem(context).getStringValue(), context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return parse(arguments[0].head().getStringValue(), context);
    }

    /**
     * Parse the string into a document node (parse-xml-fragment parses it as an entity instead)
     */
    protected Item parse(String text, XPathContext context) throws XPathException {
        // The new document's base URI comes from the system ID given here.
        StreamSource source = new StreamSource(new StringReader(text), baseURI);
        try {
            return context.getConfiguration().buildDocument(source);
        } catch (XPathException e) {
            // Any parse failure is reported as FODC0006 with the parser's own message, located at
            // this call.
            XPathException err = new XPathException("First argument to parse-xml() is not a well-formed and namespace-well-formed XML document. XML parser reported: " +
                    e.getMessage(), "FODC0006");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }
}
