/*
 * Implements the saxon:transform extension function, which runs a compiled stylesheet, passed as a
 * wrapped Templates object, over a source node. The result tree is built with the calling
 * controller's builder. Stylesheet parameters come from an optional third argument. Each element
 * or attribute sets one parameter named after the node. A document node contributes each of its
 * element children. A map supplies name/value pairs keyed by string or QName. The transformer is
 * cast to Controller to set parameters, so the Templates object must produce one.
 */
package com.welromex.functions.extfn;

import com.welromex.functions.map.MapItem;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Extension function saxon:transform: applies a compiled stylesheet to a source node
 * and returns the root of the result tree. Stylesheet parameters may be supplied in the
 * optional third argument as element, attribute or document nodes, or as maps.
 */

public class TransformFn extends ExtensionFunctionDefinition {

    private static final StructuredQName qName =
            new StructuredQName("", NamespaceConstant.SAXON, "transform");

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
        return 3;
    }

    /**
     * Get the required types for the arguments
     */
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The first argument has the type produced by CompileStylesheet; the third may hold any mix of
     * nodes and maps.
     */
    private static SequenceType[] argumentTypes = new SequenceType[]{
            CompileStylesheet.compiledStylesheetType,
            SequenceType.OPTIONAL_NODE,
            SequenceType.ANY_SEQUENCE
    };

    /**
     * Get the type of the result
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_NODE;
    }

    /**
     * Make a call to this extension function
     */
    public ExtensionFunctionCall makeCallExpression() {
        return new TransformFnCall();
    }

    /**
     * Keeps no state between calls; each call builds a new Transformer.
     */
    private static class TransformFnCall extends ExtensionFunctionCall {

        /**
         * The licensed-feature check runs at compile time, so an unlicensed configuration rejects
         * the call before it runs.
         */
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            context.getConfiguration().checkLicensedFeature(8, "saxon:transform");
        }

        /**
         * Method called at run time to evaluate the function.
         * <p/>
         *
         * @param arguments The values of the arguments (after atomization,
         *                  if the parameter types require it)
         * @return the result of calling the function. Must be a valid instance
         *         of the result type.
         */
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                ObjectValue templatesObject = (ObjectValue) arguments[0].head();
                // An empty stylesheet argument, or an empty source, returns null with no
                // transformation run.
                if (templatesObject == null) {
                    return null;
                }
                Templates templates = (Templates) templatesObject.getObject();
                NodeInfo source = (NodeInfo) arguments[1].head();
                if (source == null) {
                    return null;
                }
                Transformer transformer = templates.newTransformer();
                if (arguments.length == 3) {
                    SequenceIterator iter = arguments[2].iterate();
                    Item param;
                    while ((param = iter.next()) != null) {
                        // Element and attribute nodes become one parameter each, while a document
                        // node is treated as a wrapper around several element parameters.
                        if (param instanceof NodeInfo) {
                            switch (((NodeInfo)param).getNodeKind()) {
                                case Type.ELEMENT:
                                case Type.ATTRIBUTE:
                                    setTransformerParameter(param, transformer, source);
                                    break;
                                case Type.DOCUMENT:
                                    // Only element children of the document are read, so text or
                                    // comments between them are ignored.
                                    AxisIterator kids = ((NodeInfo)param).iterateAxis(
                                            AxisInfo.CHILD, NodeKindTest.ELEMENT);
                                    NodeInfo kid;
                                    while ((kid = kids.next()) != null) {
                                        setTransformerParameter(kid, transformer, source);
                                    }
                                    break;
                                // Text, comment and other node kinds are rejected rather than
                                // skipped.
                                default:
                                    throw new XPathException("Parameters passed to saxon:transform() must be element, attribute, or document nodes");
                            }
                        } else if (param instanceof MapItem) {
                            MapItem map = (MapItem)param;
                            UnfailingIterator<? extends AtomicValue> keys = map.keys();
                            AtomicValue key;
                            // A string key becomes a parameter name in no namespace, and a QName
                            // key keeps its namespace; keys of any other atomic type are skipped
                            // without error.
                            while ((key = keys.next()) != null) {
                                Sequence val = map.get(key, context);
                                if (key instanceof StringValue) {
                                    ((Controller)transformer).setParameter(
                                            new StructuredQName("", "", key.getStringValue()), val);
                                } else if (key instanceof QNameValue) {
                                    ((Controller)transformer).setParameter(
                                            ((QNameValue)key).getStructuredQName(), val);
                                }
                             }
                        } else {
                            // Non-node, non-map items such as atomic values raise this error.
                            throw new XPathException("Parameters passed to saxon:transform() must be nodes");
                        }
                    }
                }
                Builder builder = context.getController().makeBuilder();
                // The result is built as a new tree through the calling controller's builder, and
                // its root is returned.
                transformer.transform(source, builder);
                return builder.getCurrentRoot();
            } catch (TransformerException e) {
                // Failures from creating or running the transformer reach the caller as
                // XPathExceptions.
                throw XPathException.makeXPathException(e);
            }
        }

        private static void setTransformerParameter(Item param,
                                               Transformer transformer,
                                               NodeInfo source)
                throws XPathException {
            // The node's name is resolved through the source node's name pool, and a node whose
            // fingerprint is -1 sets no parameter.
            int fp = ((NodeInfo) param).getFingerprint();
            if (fp != -1) {
                // The value is the atomized node: an element named debug with content yes sets
                // parameter debug to the atomized value "yes".
                Sequence val = ((NodeInfo) param).atomize();
                ((Controller) transformer).setParameter(
                        source.getNamePool().getStructuredQName(fp), val);
            }
        }
    }





}
