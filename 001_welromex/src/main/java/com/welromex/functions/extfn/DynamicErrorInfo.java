package com.welromex.functions.extfn;

import javax.xml.transform.SourceLocator;

import com.welromex.functions.SimpleExtensionFunction;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implements saxon:dynamic-error-info($name): within the catch part of a try/catch, information
 * about the error being handled. The name is one of "code" (the error code, an xs:QName),
 * "description" (the message), "value" (the value supplied with the error, if any), "module" (the URI
 * of the module where it occurred), "line-number" and "column-number". Outside a catch, or for
 * information that is not known, the result is the empty sequence.
 */
public class DynamicErrorInfo extends SimpleExtensionFunction {

    public DynamicErrorInfo() {
        super(new StructuredQName("", NamespaceConstant.SAXON, "dynamic-error-info"),
                SequenceType.ANY_SEQUENCE,
                SequenceType.SINGLE_STRING);
    }

    /**
     * The error is taken from the dynamic context
     */
    @Override
    public boolean dependsOnFocus() {
        return true;
    }

    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new DynamicErrorInfoCall();
    }

    private static class DynamicErrorInfoCall extends ExtensionFunctionCall {

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
            context.getConfiguration().checkLicensedFeature(8, "saxon:dynamic-error-info");
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The argument type is a single string, so head() is not null here.
            String name = arguments[0].head().getStringValue();
            XPathException error = context.getCurrentException();
            // The result is empty outside a catch. An unknown name is then also accepted, because
            // the name is checked only after this point.
            if (error == null) {
                return EmptySequence.getInstance();
            }
            // The locator may be null. Every location item is then reported as empty.
            SourceLocator locator = error.getLocator();
            if (name.equals("code")) {
                StructuredQName code = error.getErrorCodeQName();
                return code == null ? EmptySequence.getInstance() : new QNameValue(code, BuiltInAtomicType.QNAME);
            } else if (name.equals("description")) {
                return new StringValue(error.getMessage());
            } else if (name.equals("value")) {
                Sequence value = error.getErrorObject();
                return value == null ? EmptySequence.getInstance() : value;
            } else if (name.equals("module")) {
                String module = locator == null ? null : locator.getSystemId();
                return module == null ? EmptySequence.getInstance() : new StringValue(module);
            } else if (name.equals("line-number")) {
                int line = locator == null ? -1 : locator.getLineNumber();
                // -1 stands for an unknown position, both when there is no locator and when the
                // locator does not know it.
                return line < 0 ? EmptySequence.getInstance() : Int64Value.makeIntegerValue(line);
            } else if (name.equals("column-number")) {
                int column = locator == null ? -1 : locator.getColumnNumber();
                return column < 0 ? EmptySequence.getInstance() : Int64Value.makeIntegerValue(column);
            } else {
                // Inside a catch, a name outside the six listed ones is a dynamic error rather
                // than an empty result.
                throw new XPathException("Unknown name for saxon:dynamic-error-info(): " + name, "SXXP0003");
            }
        }
    }
}
