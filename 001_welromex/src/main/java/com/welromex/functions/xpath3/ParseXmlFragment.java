package com.welromex.functions.xpath3;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Implements the XPath 3.0 function parse-xml-fragment($arg): parses the string as an external
 * general parsed entity (an optional text declaration, then any well-formed content: several
 * elements, or text alone) and returns a document node holding the content. Content that is not
 * well-formed gives the error FODC0006.
 */
public class ParseXmlFragment extends ParseXml {

    protected Item parse(String text, XPathContext context) throws XPathException {
        // The text declaration, if any, is dropped; the content is parsed inside a wrapper element,
        // whose children are then copied to a new document node
        if (text.startsWith("<?xml")) {
            int end = text.indexOf("?>");
            if (end < 0) {
                throw new XPathException("Unterminated text declaration in argument of parse-xml-fragment()", "FODC0006");
            }
            text = text.substring(end + 2);
        }
        DocumentInfo wrapperDoc;
        try {
            wrapperDoc = context.getConfiguration().buildDocument(
                    new StreamSource(new StringReader("<fragment>" + text + "</fragment>"), baseURI));
        } catch (XPathException e) {
            XPathException err = new XPathException("First argument to parse-xml-fragment() is not a well-formed external entity. XML parser reported: " +
                    e.getMessage(), "FODC0006");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        NodeInfo wrapper = wrapperDoc.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();

        PipelineConfiguration pipe = context.getConfiguration().makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        builder.setSystemId(baseURI);
        builder.open();
        builder.startDocument(0);
        AxisIterator children = wrapper.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = children.next()) != null) {
            child.copy(builder, CopyOptions.ALL_NAMESPACES, 0);
        }
        builder.endDocument();
        builder.close();
        return builder.getCurrentRoot();
    }
}
