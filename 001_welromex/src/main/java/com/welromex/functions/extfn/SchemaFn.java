/*
 * Defines saxon:schema, which exposes schema information as function items. With no arguments it
 * returns the configuration's whole schema as a function item. With two arguments it looks up one
 * component by a kind string and a QName, and returns that component as a function item, or an
 * empty sequence when nothing is found.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class SchemaFn extends ExtensionFunctionDefinition {

    private static final StructuredQName qName = new StructuredQName("", "http://saxon.sf.net/", "schema");

    /**
     * The result type is zero or one function item, which covers both the lookup that finds
     * nothing and the ones that succeed.
     */
    private static final SequenceType OPTIONAL_FUNCTION = SequenceType.makeSequenceType(
            AnyFunctionType.getInstance(),
            StaticProperty.ALLOWS_ZERO_OR_ONE);

    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    @Override
    public int getMinimumNumberOfArguments() {
        return 0;
    }

    @Override
    public int getMaximumNumberOfArguments() {
        // The declared arity allows one argument, but call rejects that case at run time.
        return 2;
    }

    @Override
    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    private static SequenceType[] argumentTypes = new SequenceType[]{
        SequenceType.SINGLE_STRING,
        SequenceType.SINGLE_QNAME
    };

    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return OPTIONAL_FUNCTION;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new SchemaFnCall();
    }

    private static class SchemaFnCall extends ExtensionFunctionCall {

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            // Checked while compiling the call, before any argument is evaluated.
            context.getConfiguration().checkLicensedFeature(1, "saxon:schema");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            if (arguments.length == 0) {
                return context.getConfiguration().getSchemaAsFunctionItem();
            } else if (arguments.length == 2) {
                FunctionItem f = context.getConfiguration().getSchemaComponentAsFunctionItem(
                        ((StringValue) arguments[0]).getStringValue(), (QNameValue) arguments[1]);
                return f == null ? EmptySequence.getInstance() : f;
            } else {
                // A one-argument call ends here with a dynamic error.
                throw new XPathException("Call to saxon:schema() requires either 0 or 2 arguments");
            }
        }
    }
}
