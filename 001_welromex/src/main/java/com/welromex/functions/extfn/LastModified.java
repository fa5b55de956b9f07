package com.welromex.functions.extfn;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * Implements saxon:last-modified(uri), which returns the resource's last-modified dateTime or an
 * empty sequence.
 */
public class LastModified extends ExtensionFunctionDefinition {

    private static StructuredQName functionName =
            new StructuredQName("", NamespaceConstant.SAXON, "last-modified");

    /**
     * Get the name of the function, as a QName
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return functionName;
    }

    /**
     * Declare the minimum number of arguments allowed.
     *
     * @return the minimum number of arguments required
     */
    @Override
    public int getMinimumNumberOfArguments() {
        return 1;
    }

    /**
     * Declare the maximum number of arguments allowed.
     *
     * @return the maximum number of arguments allowed
     */
    @Override
    public int getMaximumNumberOfArguments() {
        return 1;
    }

    /**
     * Declare the types of the arguments allowed. The types of arguments in positions corresponding to
     * optional arguments should be the type allowed when the argument is present.
     *
     * @return an array of SequenceTypes
     */

    @Override
    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.OPTIONAL_STRING};
    }

    /**
     * Declare the type of the result.
     *
     * @param suppliedArgumentTypes the static types of the arguments that will be supplied to the
     *                              call, as declared. These may be more specific than the declared types
     *                              of the arguments in the function signature.
     * @return the declared result type
     */

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_DATE_TIME;
    }

    /**
     * Create a call on this function. This method is called at compile time.
     *
     * @return an ExtensionFunctionCall: an object that allows the function to be
     *         evaluated at run time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new LastModifiedCall();
    }

    private static class LastModifiedCall extends ExtensionFunctionCall {

        /**
         * Captured at compile time because the dynamic context does not supply it here.
         */
        private String staticBaseURI = null;
        /**
         * Save the static base URI for resolving relative URIs at run time
         *
         * @param context    the static context
         * @param locationId the location of the call
         * @param arguments  the supplied arguments to the function call
         */
        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            staticBaseURI = context.getBaseURI();
        }

        /**
         * Copy local data from the original function call expression to the optimized expression
         *
         * @param destination the expression returned as a result of the optimization
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((LastModifiedCall) destination).staticBaseURI = staticBaseURI;
        }

        /**
         * Call the extension function.
         *
         * @param context The XPath dynamic evaluation context
         * @param arguments The values of the arguments passed to the extension function.
         *                  Generally, it is advisable (though not essential) to call the argument evaluate() methods
         *                  lazily only when the value of the argument is actually required. Note that the types of the
         *                  arguments will have been checked statically.
         * @return the result returned by the extension function.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments)
                throws XPathException {

            // An empty argument gives an empty result with no URI handling at all.
            Item item = arguments[0].head();
            if (item == null) {
                return EmptySequence.getInstance();
            }
            String suppliedURI = item.getStringValue();
            URI absoluteURI;
            try {
                // A relative URI is resolved against the base URI saved at compile time, and a
                // syntax error becomes FODC0005.
                absoluteURI = ResolveURI.makeAbsolute(suppliedURI, staticBaseURI);
            } catch (URISyntaxException e) {
                XPathException err = new XPathException(
                        "Invalid URI passed to saxon:last-modified(). Base='" + staticBaseURI +
                                " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0005");
                throw err;
            }
            
            // Percent escapes in the resolved URI are checked before any connection is made.
            EscapeURI.checkPercentEncoding(absoluteURI.toString());

            URL absoluteURL;
            try {
                // Conversion fails for absolute URIs that have no URL form, for example an unknown
                // protocol, and is reported as FODC0005.
                absoluteURL = absoluteURI.toURL();
            } catch (MalformedURLException e) {
                XPathException err = new XPathException(
                        "Invalid URL passed to saxon:last-modified(). Base='" + staticBaseURI +
                                " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0005");
                throw err;
            }

            long lastMod;
            try {
                // Opening the connection contacts the resource, so every call performs I/O. Any
                // IOException becomes FODC0002.
                URLConnection connection = absoluteURL.openConnection();
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.connect();
                lastMod = connection.getLastModified();
            } catch (IOException e) {
                XPathException err = new XPathException(
                        "Cannot read from URI supplied to saxon:last-modified(). Base='" + staticBaseURI +
                                " Relative='" + suppliedURI, e);
                err.setErrorCode("FODC0002");
                throw err;
            }

            // URLConnection reports zero when the date is unknown, so a resource dated exactly at
            // the epoch also yields an empty result.
            if (lastMod == 0L) {
                // the last-modified date is unknown
                return EmptySequence.getInstance();
            }
            // lastMod is milliseconds since the epoch, and the Calendar uses the default time
            // zone.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastMod);
            return new DateTimeValue(c, true);
        }

    }

}
