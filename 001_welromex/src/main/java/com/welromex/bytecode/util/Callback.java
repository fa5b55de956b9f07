/*
 * Static helpers called from generated byte code: the make methods build and return, without
 * throwing, an XPathException carrying a message, error code and locator, while the others convert
 * strings and doubles and signal failure by NaN, -1 or a FOCA0002 error.
 */
package com.welromex.bytecode.util;

import com.welromex.expr.JavaExtensionFunctionCall;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.Whitespace;

/**
 * This class contains a number of static methods that are invoked from generated
 * bytecode, mainly to construct dynamic errors
 */

public class Callback {

    /**
     * The dynamic type names of both operands go into the message, and the error is flagged as
     * type error XPTY0004.
     */
    public static XPathException makeNonComparableException(AtomicValue a0, AtomicValue a1, SourceLocator locator) {
        XPathException e = new XPathException(
                "Cannot compare " +
                        Type.displayTypeName(a0) + " to " +
                        Type.displayTypeName(a1));
        e.setErrorCode("XPTY0004");
        e.setIsTypeError(true);
        e.setLocator(locator);
        return e;
    }

    /**
     * The prefix alone picks the message: "xml" gives the URI message, and any other prefix gives
     * the prefix message; the error code depends on whether the instruction is XSLT.
     */
    public static XPathException makeXmlNamespaceException(String prefix, String uri, Instruction locator) {
        String message;
        if (prefix.equals("xml")) {
            message =
                    "When the prefix is 'xml', the namespace URI must be http://www.w3.org/XML/1998/namespace";
        } else {
            message =
                    "When the namespace URI is http://www.w3.org/XML/1998/namespace, the prefix must be 'xml'";
        }
        XPathException err = new XPathException(message);
        err.setErrorCode((locator.isXSLT() ? "XTDE0835" : "XQDY0096"));
        err.setLocator(locator);
        err.setIsTypeError(false);
        return err;

    }

    /**
     * The column is -1, and unlike the other builders this one leaves the type-error flag unset.
     */
    public static XPathException makeCalculatorException(String opName, String systemId, int lineNumber) {
        XPathException e = new XPathException(
                "Unsuitable types for " + opName + " operation");
        e.setErrorCode("XPTY0004");
        e.setLocator(new ExpressionLocation(systemId, lineNumber, -1));
        return e;
    }

    /**
     * The exception's Java class name becomes the local name of the error code in the java-type
     * namespace, so errors can be matched by exception class.
     */
    public static XPathException makeJavaInvocationException(Exception err, JavaExtensionFunctionCall call) {
        XPathException xe = new XPathException(
                "Exception thrown by extension function {" +
                        call.getTargetMethod().toString() + "}: " +
                        err.toString(), err);
        xe.setLocator(call);
        xe.setErrorCodeQName(new StructuredQName("jt", "http://saxon.sf.net/java-type",
                err.getClass().getName()));
        xe.setErrorObject(new ObjectValue(call.getTargetMethod()));
        return xe;
    }

    /**
     * Re-evaluates the base expression to show its first items (up to 2) in the message; if that
     * evaluation fails, the depiction is dropped. The error code comes from the role locator.
     */
    public static XPathException makeMultipleItemsException(CardinalityChecker expression, XPathContext context) {
        String depiction;
        try {
            SequenceIterator offendingSequence = expression.getBaseExpression().iterate(context);
            depiction = CardinalityChecker.depictSequenceStart(offendingSequence, 2);
        } catch (XPathException err) {
            depiction = "";
        }

        RoleLocator role = expression.getRoleLocator();
        String message = "A sequence of more than one item is not allowed as the " + role.getMessage() + depiction;
        XPathException err = new XPathException(message);
        err.setErrorCode(role.getErrorCode());
        err.setLocator(expression);
        err.setIsTypeError(true);
        err.setXPathContext(context);
        return err;
    }

    /**
     * A conversion failure is reported as NaN rather than an exception; for example "abc" gives
     * NaN.
     */
    public static double stringToNumberOrNaN(StringToDouble converter, CharSequence arg) {
        try {
            return converter.stringToNumber(arg);
        } catch (NumberFormatException err) {
            return Double.NaN;
        }
    }

    /**
     * Converts a double to the integer it truncates to, as a cast to xs:integer does; NaN, an
     * infinity or a value outside the range of a long raises FOCA0002.
     */
    public static long doubleToIntegerOrError(double d) throws XPathException {
        // Long.MAX_VALUE as a double rounds up to 2^63, so the upper bound is exclusive; without
        // this check Java's (long) cast would clamp, turning 1e19 into Long.MAX_VALUE.
        if (Double.isNaN(d) || Double.isInfinite(d) || d >= 9.223372036854775807E18 || d < -9.223372036854775808E18) {
            throw new XPathException("Cannot convert double value " + d + " to an integer", "FOCA0002");
        }
        return (long)d;
    }

    /**
     * Returns 1 for true, 0 for false and -1 for anything else; whitespace is trimmed first and
     * matching is case-sensitive, so " true " gives 1 but "TRUE" gives -1.
     */
    public static int booleanFromString(CharSequence s) {
        s = Whitespace.trimWhitespace(s);
        int len = s.length();
        if (len == 1) {
            char c = s.charAt(0);
            if (c == '1') {
                return 1;
            } else if (c == '0') {
                return 0;
            }
        } else if (len == 4) {
            if (s.charAt(0) == 't' && s.charAt(1) == 'r' && s.charAt(2) == 'u' && s.charAt(3) == 'e') {
                return 1;
            }
        } else if (len == 5 && s.charAt(0) == 'f' && s.charAt(1) == 'a' && s.charAt(2) == 'l' && s.charAt(3) == 's' && s.charAt(4) == 'e') {
            return 0;
        }
        return -1;
    }

}
