/*
 * Generates bytecode for string-length(), leaving on the stack the length of the argument string,
 * or of the context item's string value when there is no argument, as an int or a long. The string
 * is first reduced to a CharSequence, and StringValue.getStringLength then counts it. An empty
 * argument is compiled as the zero-length string. The item form delegates to the inherited
 * compileItemFromInt.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * Compile a call to the string-length() function
 */
public class StringLengthCompiler extends ToItemCompiler {
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression operand,
                                   /*@NotNull*/ Class result, OnEmpty ifEmpty)
            throws CannotCompileException {
        Expression[] args = ((StringLength) operand).getArguments();
        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        visitAnnotation(compiler, "StringLengthCompiler");

        if (args.length == 0) {
            compiler.generateGetContext();
            gen.invokeInstanceMethod(XPathContext.class, "getContextItem");
            // This check is only emitted when the context may be undefined. The item is duplicated
            // so the null test consumes one copy while the other stays for getStringValueCS. A
            // null copy leads instead to throwing the XPDY0002 error, which is built here at
            // compile time along with its locator.
            if (((StringLength) operand).isContextPossiblyUndefined()) {
                gen.dup();
                LabelInfo notNull = method.newLabel("notNullLen");
                gen.ifNonNull(notNull.label());
                XPathException err = new XPathException("The context item for string-length() is absent", "XPDY0002");
                err.setLocator(operand);
                ExpressionCompiler.allocateStatic(compiler, err);
                gen.throwException();
                method.placeLabel(notNull);
            }
            gen.invokeInstanceMethod(Item.class, "getStringValueCS");
        } else {
            compiler.compileToPrimitive(args[0], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        }

        gen.invokeStaticMethod(StringValue.class, "getStringLength", CharSequence.class);
        // getStringLength yields an int, so a long result needs an explicit widening.
        if (result == long.class) {
            gen.cast(Type.INT_TYPE, Type.LONG_TYPE);
        }
    }

    @Override
    public void compileToItem(/*@NotNull*/ CompilerService compiler, Expression operand)
            throws CannotCompileException {
        compileItemFromInt(compiler, operand);
    }


}
