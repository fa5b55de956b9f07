package com.welromex.functions.extfn;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * Saxon extension function compile-stylesheet()
 */
public class CompileStylesheet extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "compile-stylesheet");
    /**
     * The result is zero or one wrapped Templates object, which is returned to the caller as an
     * external object.
     */
    public static final SequenceType compiledStylesheetType =
            SequenceType.makeSequenceType(new ExternalObjectType(javax.xml.transform.Templates.class),
                    StaticProperty.ALLOWS_ZERO_OR_ONE);

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the minimum number of arguments
     *
     * @return the minimum number of arguments: always 1
     */
    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the maximum number of arguments
     *
     * @return the maximum number of arguments: always 1
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Get the type of the arguments
     *
     * @return the type of the arguments: document-node()?
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.OPTIONAL_DOCUMENT_NODE};
    }

    /**
     * Get the return type
     *
     * @param suppliedArgTypes the types of the supplied arguments (not used)
     * @return {@link #compiledStylesheetType} (an optional compiled stylesheet)
     */
    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgTypes) {
        return compiledStylesheetType;
    }

    /**
     * Create a call to this function
     *
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new CompileStylesheetCall();
    }

    /**
     * Expression representing a call to this extension function
     */

    private static class CompileStylesheetCall extends ExtensionFunctionCall {

        /**
         * Check, when the function call is encountered, that the required license feature is available.
         * @param env       the static context
         * @param locationId Identifier allowing location information to be retrieved
         * @param arguments the supplied arguments to the function call (not used)
         */
        @Override
        public void supplyStaticContext(StaticContext env, int locationId, Expression[] arguments)
            throws XPathException {

            // Checked when the call is compiled, so stylesheets without the required edition are
            // rejected early.
            env.getConfiguration().checkLicensedFeature(
                    Configuration.LicenseFeature.PROFESSIONAL_EDITION, "saxon:compile-stylesheet");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                // When the argument is an empty sequence, the result is empty and no compilation
                // is attempted.
                DocumentInfo doc = (DocumentInfo)arguments[0].head();
                if (doc == null) {
                    return EmptySequence.getInstance();
                }
                // Each call builds a new factory on the current configuration, taking the error
                // listener and URI resolver from the running controller, so imports and includes
                // resolve the same way as in the caller.
                TransformerFactoryImpl factory = new TransformerFactoryImpl(context.getConfiguration());
                factory.setErrorListener(context.getController().getErrorListener());
                factory.setURIResolver(context.getController().getURIResolver());
                Templates templates = factory.newTemplates(doc);
                return new ObjectValue(templates);
            } catch (TransformerConfigurationException e) {
                // Compilation failures are rethrown as XPathException so they surface as ordinary
                // dynamic errors.
                throw new XPathException(e);
            }
        }
    }

}
