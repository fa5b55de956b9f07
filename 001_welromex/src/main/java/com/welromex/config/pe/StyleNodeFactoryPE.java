package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xslt3.instruct.AccumulatorManagerPE;
import com.welromex.xslt3.style.TextValueTemplateNode;
import com.welromex.xslt3.style.XSLAccumulator;
import com.welromex.xslt3.style.XSLAccumulatorRule;
import com.welromex.xslt3.style.XSLAssert;
import com.welromex.xslt3.style.XSLBreak;
import com.welromex.xslt3.style.XSLCatch;
import com.welromex.xslt3.style.XSLEvaluate;
import com.welromex.xslt3.style.XSLFork;
import com.welromex.xslt3.style.XSLIterate;
import com.welromex.xslt3.style.XSLMap;
import com.welromex.xslt3.style.XSLMapEntry;
import com.welromex.xslt3.style.XSLMerge;
import com.welromex.xslt3.style.XSLMergeAction;
import com.welromex.xslt3.style.XSLMergeKey;
import com.welromex.xslt3.style.XSLMergeSource;
import com.welromex.xslt3.style.XSLMode;
import com.welromex.xslt3.style.XSLNextIteration;
import com.welromex.xslt3.style.XSLOnCompletion;
import com.welromex.xslt3.style.XSLTry;
import com.welromex.xsltextn.ExtensionElementFactory;

import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.AbsentExtensionElement;
import net.sf.saxon.style.DataElement;
import net.sf.saxon.style.LiteralResultElement;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.DecimalValue;

/**
 * This class manages the creation of element nodes in a stylesheet tree for Saxon-PE. It overrides
 * a class of the same name in the Saxon open-source code to support the additional XSLT 3.0 elements.
 */

public class StyleNodeFactoryPE extends StyleNodeFactory implements NodeFactory {

    /**
     * This is read once from the allow-external-functions property at construction. It controls
     * both building extension elements and answering element-available() for them.
     */
    protected boolean allowExtensions;

    /**
     * Create the StyleNodeFactory and return it
     *
     * @param config
     *      The Saxon configuration
     */

    public StyleNodeFactoryPE(Configuration config) {
        super(config);
        allowExtensions = config.getBooleanProperty("http://saxon.sf.net/feature/allow-external-functions");

    }

    /**
     * Make a stylesheet element, or an extension element, or a literal result element.
     *
     * @param parent the parent node in the tree
     * @param elementName the name of the new node
     * @param elementType the type annotation of the element
     * @param isNilled set to true if the element is to be marked as nilled
     * @param attlist  the attribute list
     * @param namespaces the namespace bindings
     * @param namespacesUsed the number of entries in the namespace bindings actually in use
     * @param pipe the Pipeline Configuration (from which other things can be located)
     * @param locationId Available location information
     * @param sequence the sequence number of the node
     *
     * @return the constructed node
     */

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elementName, SchemaType elementType,
                                       boolean isNilled,
                                       AttributeCollectionImpl attlist, NamespaceBinding[] namespaces,
                                       int namespacesUsed, PipelineConfiguration pipe, int locationId, int sequence) {
        // Computed before any child handling. A saxon: element directly under the stylesheet
        // element is exempt from the undeclared-namespace warning further down.
        boolean toplevel = (parent instanceof XSLStylesheet);
        // Extension lookup applies only to non-XSLT elements, only when extensions are allowed,
        // and never to children of a data element.
        if (!elementName.isInNamespace("http://www.w3.org/1999/XSL/Transform") && allowExtensions && !(parent instanceof DataElement)) {
            // check if the element is a registered extension element
            Class extensionClass = null;
            String uri = elementName.getURI();
            ExtensionElementFactory extensionFactory = ((ProfessionalConfiguration)config).getExtensionElementFactory(uri);
            if (extensionFactory != null) {
                String localName = elementName.getLocalPart();
                extensionClass = extensionFactory.getExtensionClass(localName);
            }
            // An unregistered namespace, or a local name the factory doesn't know, falls back to
            // the ordinary literal-result or XSLT handling.
            if (extensionClass == null) {
                return super.makeElementNode(parent, elementName, elementType, isNilled, attlist, namespaces, namespacesUsed, pipe, locationId, sequence);
            }

            // These defaults stay if the pipeline has no location provider.
            String baseURI = null;
            int lineNumber = -1;
            int columnNumber = -1;
            LocationProvider locator = pipe.getLocationProvider();
            if (locator != null) {
                baseURI = locator.getSystemId(locationId);
                lineNumber = locator.getLineNumber(locationId);
                columnNumber = locator.getColumnNumber(locationId);
            }

            String localname = elementName.getLocalPart();

            StyleElement temp;
            Class requiredClass = extensionClass;

            if (allowExtensions) {
                try {
                    // The extension class must have an accessible no-argument constructor. Failure
                    // to create it is rethrown unchecked.
                    temp = (StyleElement)extensionClass.newInstance();
                } catch (InstantiationException e1) {
                    throw new IllegalStateException(e1);
                } catch (IllegalAccessException e1) {
                    throw new IllegalStateException(e1);
                }
            } else {
                temp = new AbsentExtensionElement();
                XPathException reason = new XPathException("Extension instructions are disabled");
                temp.setValidationError(reason, 3);
                requiredClass = AbsentExtensionElement.class;
            }
            // Namespace declarations are set before initialise so that attribute processing can
            // resolve prefixes.
            temp.setNamespaceDeclarations(namespaces, namespacesUsed);
            try {
                temp.initialise(elementName, elementType, attlist, parent, sequence);
                temp.setLocation(baseURI, lineNumber, columnNumber);
                temp.processStandardAttributes("http://www.w3.org/1999/XSL/Transform");
            } catch (XPathException err) {
                // An initialisation error is recorded on the element instead of thrown, so
                // building the stylesheet tree continues.
                temp.setValidationError(err, 1);
            }

            // A saxon: element below top level whose namespace isn't declared in
            // extension-element-prefixes raises warning SXWN9008. It is then rebuilt as a literal
            // result element.
            if (uri.equals("http://saxon.sf.net/") && !toplevel && !temp.isExtensionNamespace("http://saxon.sf.net/")) {
                try {
                    XPathException te = new XPathException("saxon:" + localname + " is not being treated as an extension instruction because the namespace " +
                            " http://saxon.sf.net/ has not been declared in extension-element-prefixes");
                    te.setLocator(temp);
                    te.setErrorCode("SXWN9008");
                    // A failure from the error listener is ignored, so it cannot stop tree
                    // building.
                    pipe.getErrorListener().warning(te);
                } catch (TransformerException te) {
                    // no action
                }
                requiredClass = LiteralResultElement.class;
            }

            StyleElement node;
            // When the required class differs from the one created, a fresh instance takes over
            // the first one's state through substituteFor.
            if (requiredClass.equals(temp.getClass())) {
                // the object we created is the right class, so use it as is
                node = temp;
            } else {
                try {
                    node = (StyleElement)requiredClass.newInstance();
                } catch (InstantiationException err1) {
                    // Unlike the earlier creation, failure here is reported as a factory
                    // configuration error.
                    throw new TransformerFactoryConfigurationError(
                            err1, "Failed to create instance of " + requiredClass.getName());
                } catch (IllegalAccessException err2) {
                    throw new TransformerFactoryConfigurationError(
                            err2, "Failed to access class " + requiredClass.getName());
                }
                // and the new node is initialized with the contents of the element we created.
                node.substituteFor(temp);
            }
            return node;

        } else {
            return super.makeElementNode(parent, elementName, elementType,
                    isNilled, attlist, namespaces, namespacesUsed, pipe, locationId, sequence);
        }
    }

    /**
     * Helper method used to construct an XSLT element from its name code.
     *
     * @param fingerprint identifier the type of element required
     * @param parent      The parent node
     * @return The constructed element
     */
    @Override
    protected StyleElement makeXSLElement(int fingerprint, NodeInfo parent) {
        // XSLT 3.0 elements are recognised only when the processor version is at least 3.0.
        // Otherwise, and for any fingerprint not listed here, the open-source factory decides.
        if (getXsltProcessorVersion().compareTo(DecimalValue.THREE) >= 0) {
            switch (fingerprint) {
                case StandardNames.XSL_ACCUMULATOR:
                    return new XSLAccumulator();
                case StandardNames.XSL_ACCUMULATOR_RULE:
                    return new XSLAccumulatorRule();
                case StandardNames.XSL_ASSERT:
                    return new XSLAssert();
                case StandardNames.XSL_BREAK:
                    return new XSLBreak();
                case StandardNames.XSL_CATCH:
                    return new XSLCatch();
                case StandardNames.XSL_EVALUATE:
                    return new XSLEvaluate();
                case StandardNames.XSL_FORK:
                    return new XSLFork();
                case StandardNames.XSL_ITERATE:
                    return new XSLIterate();
                case StandardNames.XSL_MAP:
                    return new XSLMap();
                case StandardNames.XSL_MAP_ENTRY:
                    return new XSLMapEntry();
                case StandardNames.XSL_MERGE:
                    return new XSLMerge();
                case StandardNames.XSL_MERGE_ACTION:
                    return new XSLMergeAction();
                case StandardNames.XSL_MERGE_KEY:
                    return new XSLMergeKey();
                case StandardNames.XSL_MERGE_SOURCE:
                    return new XSLMergeSource();
                case StandardNames.XSL_MODE:
                    return new XSLMode();
                case StandardNames.XSL_NEXT_ITERATION:
                    return new XSLNextIteration();
                case StandardNames.XSL_ON_COMPLETION:
                    return new XSLOnCompletion();
                case StandardNames.XSL_TRY:
                    return new XSLTry();
                default:
                    return super.makeXSLElement(fingerprint, parent);
            }
        } else {
            return super.makeXSLElement(fingerprint, parent);
        }
    }


    /**
     * Ask whether an extension element is available.
     * Used in response to the element-available() function.
     *
     * @param uri       the namespace URI of the element being tested
     * @param localName the local name of the element being tested
     * @return true if the element is available, false if not
     */
    @Override
    public boolean isElementAvailable(String uri, String localName) {
        // Elements the base factory supports take priority, so the extension lookup is never
        // reached for them.
        boolean supported = super.isElementAvailable(uri, localName);
        if (supported) {
            return true;
        }
        if (!allowExtensions) {
            return false;
        }
        ExtensionElementFactory factory = ((ProfessionalConfiguration) config).getExtensionElementFactory(uri);
        if (factory == null) {
            return false;
        }
        // A throwaway instance is built on every call, only to ask whether it is an instruction.
        // Any exception, including an unknown name that yields no class, answers false.
        try {
            Class actualClass = factory.getExtensionClass(localName);
            StyleElement element = (StyleElement) actualClass.newInstance();
            return element.isInstruction();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Make an AccumulatorManager (or subclass thereof).
     */

    @Override
    public void makeAccumulatorManager(PreparedStylesheet pss) {
        // Saxon-PE stylesheets get the PE accumulator manager. The EE factory replaces this
        // choice.
        pss.setAccumulatorManager(new AccumulatorManagerPE());
    }

    /**
     * Allow construction of special kinds of text node for stylesheet elements.
     *
     * @param parent the parent of the text node under construction
     * @param content the text node content
     * @return a TextImpl object: a TextValueTemplateNode if the parent of the text node
     *  is a StyleElement that is marked as expanding text
     */

    @Override
    public TextImpl makeTextNode(NodeInfo parent, CharSequence content) {
        // Only text directly inside a style element marked as expanding text becomes a value
        // template node. All other text is plain.
        if (parent instanceof StyleElement && ((StyleElement) parent).isExpandingText()) {
            return new TextValueTemplateNode(content.toString());
        } else {
            return new TextImpl(content.toString());
        }
    }

    /**
     * Check the contents of a text node to see whether its contains any expressions delimited
     * by curly brackets. Typically an error occurs unless these are allowed in the context.
     * @param node Either a text node or a TextValueTemplateNode.
     * @return true if the TVT contains an expression (as opposed to essentially containing
     *          a literal text node in disguise)
     * @throws XPathException if errors are found
     */

    @Override
    public boolean validateTextNode(NodeInfo node) throws XPathException {
        // Plain text nodes never contain expressions. For a template node, validate() may throw,
        // and a Literal content expression counts as plain text.
        if (node instanceof TextValueTemplateNode) {
            TextValueTemplateNode tvt = (TextValueTemplateNode) node;
            tvt.validate();
            return !(tvt.getContentExpression() instanceof Literal);
        } else {
            return false;
        }
    }

    /**
     * Compile the contents of a TextValueTemplateNode. If the node is not a TextValueTemplateNode
     * but an ordinary text node, then the implementation in Saxon-PE simply adds a StringLiteral
     * based on the supplied text node.
     * @param part a text node or value template node
     * @param contents list to which the compiled expression is added
     */

    @Override
    public void compileContentValueTemplate(TextImpl part, List<Expression> contents) throws XPathException {
        // One expression is appended per text part, in call order, so callers must pass parts in
        // document order.
        if (part instanceof TextValueTemplateNode) {
            contents.add(((TextValueTemplateNode)part).getContentExpression());
        } else {
            contents.add(new StringLiteral(part.getStringValue()));
        }
    }
}
