/*
 * Emits bytecode for fn:normalize-space that takes the string value of the argument, or of the
 * context item when the call has no argument, and collapses its whitespace. The result is left on
 * the operand stack as a CharSequence, or as a String when the caller asks for String.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Whitespace;

/**
 * Compilation rule: front-end - class for compiling the fn:normalize-space function
 */


public class NormalizeSpaceCompiler extends ToStringCompiler {

    /**
     * requiredClass only decides whether toString calls are emitted. exitInstruction is never
     * consulted, because an empty argument is turned into a string here instead of being handed to
     * the caller's empty exit.
     */
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty exitInstruction) throws CannotCompileException {
        SystemFunctionCall temp = (SystemFunctionCall)expression;
        Expression[] arguments = temp.getArguments();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "NormalizeSpace-str");

        // With no argument, the function works on the context item, which is fetched from the
        // dynamic context at run time.
        if (arguments.length == 0) {

            LabelInfo nonNull = methodInfo.newLabel("nonNull");
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
            // The dup keeps a copy for the null test. On the absent path the leftover copy is
            // popped before the XPDY0002 error is thrown.
            generator.dup();
            generator.ifNonNull(nonNull.label());
            generator.pop();
            throwXPathException(compiler, "Context item for normalize-space() is absent", "XPDY0002", temp, false);
            methodInfo.placeLabel(nonNull);
            generator.invokeInstanceMethod(Item.class, "getStringValueCS");
            if (requiredClass == String.class) {
                generator.invokeInstanceMethod(CharSequence.class, "toString");
            }

        } else {
            // Evaluate the argument
            compiler.compileToPrimitive(arguments[0], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);

            // The argument was compiled with RETURN_EMPTY_STRING, so an empty argument yields a
            // zero-length string and a zero-length result.
            if (requiredClass == String.class) {
                generator.invokeInstanceMethod(CharSequence.class, "toString");
            }
        }

        // collapseWhitespace takes a CharSequence, so a String or a CharSequence on the stack both
        // fit. It trims the ends and reduces each internal whitespace run to one space, so "  a \n
        // b " becomes "a b".
        generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);

        if (requiredClass == String.class) {
            generator.invokeInstanceMethod(CharSequence.class, "toString");
        }

    }
    
    

}

////// END OF FILE //////
