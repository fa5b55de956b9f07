package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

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
 * Implements saxon:parse-html($html): parses the string as HTML, which need not be well-formed XML,
 * and returns a document node. The parsing is done by the TagSoup HTML parser
 * (org.ccil.cowan.tagsoup.Parser), which must be on the classpath; without it the call fails.
 */
public class ParseHtml extends SimpleExtensionFunction {

    /**
     * The SAX parser class of TagSoup
     */
    private static final String TAGSOUP_PARSER = "org.ccil.cowan.tagsoup.Parser";

    /**
     * The signature takes exactly one string and returns at most one document node, so the call
     * below can read the argument with head() and needs no check for an empty or longer argument.
     */
    public ParseHtml() {
        super(new StructuredQName("", NamespaceConstant.SAXON, "parse-html"),
                SequenceType.OPTIONAL_DOCUMENT_NODE,
                SequenceType.SINGLE_STRING);
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new ParseHtmlCall();
    }

    private static class ParseHtmlCall extends ExtensionFunctionCall {

        String baseURI;

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // This check runs when the call is compiled, so a configuration that fails it rejects
            // the expression before any evaluation.
            context.getConfiguration().checkLicensedFeature(8, "saxon:parse-html");
            // The base URI is taken from the static context here because call() receives only the
            // dynamic context; it becomes the system ID of every document this call site builds.
            baseURI = context.getBaseURI();
        }

        /**
         * Copies of the call expression must carry the base URI too, or a copied call would parse
         * with a null system ID.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((ParseHtmlCall) destination).baseURI = baseURI;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String html = arguments[0].head().getStringValue();
            XMLReader parser;
            try {
                // The parser is loaded by class name at run time, so TagSoup is only needed on the
                // classpath when the function is actually called; any load failure becomes the
                // error naming the class.
                parser = (XMLReader) context.getConfiguration().getDynamicLoader().getInstance(TAGSOUP_PARSER, null);
            } catch (XPathException e) {
                XPathException err = new XPathException(
                        "saxon:parse-html() requires the TagSoup HTML parser (" + TAGSOUP_PARSER + ") on the classpath");
                err.setXPathContext(context);
                throw err;
            }
            InputSource input = new InputSource(new StringReader(html));
            // Both the input source and the SAX source carry the base URI, so the built document
            // has it whichever one the builder reads.
            input.setSystemId(baseURI);
            SAXSource source = new SAXSource(parser, input);
            source.setSystemId(baseURI);
            return context.getConfiguration().buildDocument(source);
        }
    }
}
