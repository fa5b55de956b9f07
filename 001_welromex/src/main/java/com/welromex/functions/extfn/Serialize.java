/*
 * Implements the saxon:serialize extension function, which writes a node through a serializer into
 * an in-memory string and returns that string. The output properties come from one of two places.
 * If the second argument is a string literal, supplyStaticContext resolves them once at compile
 * time, and copyLocalData carries them onto copies of the call. Otherwise call reads them from an
 * xsl:output element supplied at run time. Output is produced by redirecting a minor context's
 * destination to the serializer and copying the node into it.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Extension function saxon:serialize(node, format): serializes a node and returns the result as a string.
 * <p>The second argument is either a string literal or an xsl:output element. In a stylesheet, a string
 * literal is taken as the name of an xsl:output declaration (a zero-length string selects the unnamed
 * output format); elsewhere it is taken as the output method.</p>
 */

public class Serialize extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "serialize");

    /**
     * Get the name of the function
     */
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments ({@link #getMaximumNumberOfArguments})
     */
    public int getMinimumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the maximum number of arguments ({@link #getMinimumNumberOfArguments})
     */
    public int getMaximumNumberOfArguments() {
        return 2;
    }

    /**
     * Get the required types for the arguments
     */
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The first argument may be empty, in which case call returns a zero-length string; the second
     * must be exactly one item.
     */
    private static SequenceType[] argumentTypes = new SequenceType[]{
            SequenceType.OPTIONAL_NODE,
            SequenceType.SINGLE_ITEM
    };

    /**
     * Get the type of the result
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_STRING;
    }

    /**
     * Create a call on this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new SerializeCall();
    }

    /**
     * Holds state per call site: the output properties settled at compile time, and the location
     * id that is passed on when the node is copied.
     */
    private static class SerializeCall extends ExtensionFunctionCall {

        /**
         * Stays null unless the second argument was a string literal at compile time; call uses
         * this null to decide whether to read an xsl:output element instead.
         */
        Properties outputProperties;
        int locationId = 0;

        /**
         * Checks the licensed feature before anything else, so an unlicensed configuration fails
         * at compile time.
         */
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments) throws XPathException {
            env.getConfiguration().checkLicensedFeature(8, "saxon:serialize");
            this.locationId = locationId;
            // Resolves the properties only once, and only for literals; any other second-argument
            // expression is left to run time.
            if (outputProperties == null && arguments[1] instanceof StringLiteral) {
                if (env instanceof ExpressionContext) {
                    String formatString = ((StringLiteral) arguments[1]).getStringValue();
                    StructuredQName formatQName = null;
                    // A zero-length literal leaves formatQName null, which selects the
                    // stylesheet's unnamed output format; any other literal must be a lexical
                    // QName resolved against the in-scope namespaces.
                    if (formatString.length() != 0) {
                        formatQName = StructuredQName.fromLexicalQName(((StringLiteral)arguments[1]).getStringValue(),
                                false, true, env.getConfiguration().getNameChecker(), env.getNamespaceResolver());
                    }
                    outputProperties = ((ExpressionContext) env).getStyleElement().getPrincipalStylesheetModule()
                            .gatherOutputProperties(formatQName);
                } else {
                    // No static access to the named output properties, define a set of barebones properties
                    outputProperties = new Properties();
                    // Outside a stylesheet no xsl:output declarations can be reached, so the
                    // literal, for example "xml" or "text", becomes the output method and nothing
                    // else is set.
                    outputProperties.setProperty(OutputKeys.METHOD, ((StringLiteral) arguments[1]).getStringValue());
                }
            }
        }

        /**
         * The destination shares this call's Properties object rather than a copy, so nothing
         * should change it after compile time.
         */
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((SerializeCall)destination).outputProperties = outputProperties;
            ((SerializeCall)destination).locationId = locationId;
        }

        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            NodeInfo node = (NodeInfo) arguments[0].head();
            if (node == null) {
                return StringValue.EMPTY_STRING;
            }
            Properties props = outputProperties;
            if (props == null) {
                Item secondArg = arguments[1].head();
                // Accepts only an element in the XSLT namespace whose local name is output;
                // anything else, such as a non-literal string, raises a dynamic error.
                if (!(secondArg instanceof NodeInfo &&
                        ((NodeInfo) secondArg).getNodeKind() == Type.ELEMENT &&
                        ((NodeInfo) secondArg).getURI().equals(NamespaceConstant.XSLT) &&
                        ((NodeInfo) secondArg).getLocalPart().equals("output"))) {
                    XPathException err = new XPathException("The second argument of saxon:serialize must either be a string literal, or an xsl:output element");
                    err.setXPathContext(context);
                    throw err;
                }
                props = new Properties();
                // A new Properties object is built on each call, so run-time formats are never
                // cached.
                ResultDocument.processXslOutputElement((NodeInfo) secondArg, props, context);
            }
            StringWriter result = new StringWriter();
            // A minor context is used so that redirecting its output leaves the caller's own
            // output destination untouched.
            XPathContext minorContext = context.newMinorContext();
            SerializerFactory serializerFactory = context.getConfiguration().getSerializerFactory();
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            Receiver receiver = serializerFactory.getReceiver(new StreamResult(result), pipe, props);
            minorContext.changeOutputDestination(receiver, null);
            SequenceReceiver out = minorContext.getReceiver();
            out.open();
            // Copies namespaces and type annotations; the writer is read only after the receiver
            // has been closed.
            node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, locationId);
            out.close();

            return new StringValue(result.toString());

        }

    }


}
