package com.welromex.functions.xpath3;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.StringValue;

/**
 * Implements the XPath 3.0 function serialize($arg) and serialize($arg, $params): the sequence
 * serialized as a string. The parameters are elements in the serialization namespace: either an
 * output:serialization-parameters element whose children are the parameters, or the parameter
 * elements themselves, each giving its value in a value attribute, for example
 * &lt;output:indent value="yes"/&gt;. By default the method is xml and the XML declaration is
 * omitted.
 */
public class Serialize extends SystemFunctionCall {

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator params = argument.length > 1 ? argument[1].iterate(context) : null;
        return serialize(argument[0].iterate(context), params, context);
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        SequenceIterator params = arguments.length > 1 ? arguments[1].iterate() : null;
        return serialize(arguments[0].iterate(), params, context);
    }

    private static StringValue serialize(SequenceIterator items, SequenceIterator params, XPathContext context)
            throws XPathException {
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        if (params != null) {
            Item param;
            while ((param = params.next()) != null) {
                NodeInfo element = (NodeInfo) param;
                if (!element.getURI().equals(NamespaceConstant.OUTPUT)) {
                    continue;
                }
                if (element.getLocalPart().equals("serialization-parameters")) {
                    AxisIterator kids = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
                    NodeInfo kid;
                    while ((kid = kids.next()) != null) {
                        addParameter(kid, props);
                    }
                } else {
                    addParameter(element, props);
                }
            }
        }
        StringWriter writer = new StringWriter();
        QueryResult.serializeSequence(items, context.getConfiguration(), writer, props);
        return new StringValue(writer.toString());
    }

    private static void addParameter(NodeInfo element, Properties props) throws XPathException {
        if (!element.getURI().equals(NamespaceConstant.OUTPUT)) {
            return;
        }
        String value = element.getAttributeValue("", "value");
        if (value == null) {
            throw new XPathException("Serialization parameter " + element.getDisplayName() +
                    " has no value attribute", "SEPM0017");
        }
        props.setProperty(element.getLocalPart(), value.trim());
    }
}
