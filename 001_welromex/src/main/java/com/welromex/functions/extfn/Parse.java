package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Implements saxon:parse($xml): parses the string as an XML document and returns its document node,
 * with the static base URI of the call as its base URI.
 */
public class Parse extends SimpleExtensionFunction {

    /**
     * The result is the document node of the parsed input
     */
    public Parse() {
        super(new StructuredQName("", NamespaceConstant.SAXON, "parse"),
                SequenceType.OPTIONAL_DOCUMENT_NODE,
                SequenceType.SINGLE_STRING);
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new ParseCall();
    }

    private static class ParseCall extends ExtensionFunctionCall {

        /**
         * The static base URI of the call, which becomes the base URI of the parsed document
         */
        String baseURI;

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            context.getConfiguration().checkLicensedFeature(8, "saxon:parse");
            // The base URI is captured at compile time because only the static context has it.
            baseURI = context.getBaseURI();
        }

        /**
         * A copied call must keep the base URI, or documents it parses would get no base URI.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((ParseCall) destination).baseURI = baseURI;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String xml = arguments[0].head().getStringValue();
            // The base URI becomes the system ID of the source. Relative references inside the
            // document resolve against it.
            StreamSource source = new StreamSource(new StringReader(xml), baseURI);
            try {
                return context.getConfiguration().buildDocument(source);
            } catch (XPathException e) {
                // Any XPathException raised by the parse is reported as SXXP0003 with the parser's
                // message. The context is attached so that the error carries the caller's
                // location.
                XPathException err = new XPathException("saxon:parse(): the input is not a well-formed XML document: " +
                        e.getMessage(), "SXXP0003");
                err.setXPathContext(context);
                throw err;
            }
        }
    }
}
