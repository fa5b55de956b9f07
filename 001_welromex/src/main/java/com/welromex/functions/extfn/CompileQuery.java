package com.welromex.functions.extfn;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * Implements saxon:compile-query($query): compiles the string as an XQuery main module and returns
 * the compiled query wrapped as an external object, for running with saxon:query(). The query's
 * base URI is the static base URI of the call. An empty argument gives an empty result.
 */
public class CompileQuery extends SimpleExtensionFunction {

    /**
     * The result is zero or one compiled query (an XQueryExpression), as an external object. This is
     * also the type of the first argument of saxon:query().
     */
    public static final SequenceType compiledQueryType =
            SequenceType.makeSequenceType(new ExternalObjectType(XQueryExpression.class),
                    StaticProperty.ALLOWS_ZERO_OR_ONE);

    public CompileQuery() {
        super(new StructuredQName("", NamespaceConstant.SAXON, "compile-query"),
                compiledQueryType,
                SequenceType.OPTIONAL_STRING);
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new CompileQueryCall();
    }

    private static class CompileQueryCall extends ExtensionFunctionCall {

        String baseURI;

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // This runs when the call is compiled, so a configuration without the feature rejects
            // the call before it runs.
            context.getConfiguration().checkLicensedFeature(8, "saxon:compile-query");
            // The base URI is captured here because only the static context supplies it, and the
            // compiled query resolves relative URIs against it.
            baseURI = context.getBaseURI();
        }

        /**
         * A copied call expression must keep the captured base URI, or queries compiled through
         * the copy lose it.
         */
        @Override
        public void copyLocalData(ExtensionFunctionCall destination) {
            ((CompileQueryCall) destination).baseURI = baseURI;
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            Item query = arguments[0].head();
            if (query == null) {
                return EmptySequence.getInstance();
            }
            // Each call compiles with a fresh static context. Only the base URI is carried over
            // from the caller, and the default base URI is kept when the caller has none.
            StaticQueryContext sqc = context.getConfiguration().newStaticQueryContext();
            if (baseURI != null) {
                sqc.setBaseURI(baseURI);
            }
            // Syntax and static errors in the query string are raised to the caller as an
            // XPathException.
            XQueryExpression exp = sqc.compileQuery(query.getStringValue());
            return new ObjectValue(exp);
        }
    }
}
