/*
 * Generates bytecode for string(): it evaluates the argument to an item, takes its string value,
 * and optionally converts that value to a String. The whole evaluation sits inside a try/catch
 * that turns an UnsupportedOperationException into an XPath error with code FOTY0014, whose
 * message is taken from the caught exception.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.om.Item;

/*
 * Compiler for the string() function.
 */
public class StringFnCompiler extends ToStringCompiler {

    public StringFnCompiler() {
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression,
                               Class required, OnEmpty onEmpty) throws CannotCompileException {
        Expression[] arguments = ((StringFn)expression).getArguments();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "StringFn-str");

        LabelInfo stringReturn = methodInfo.newLabel("StringReturn");
        LabelInfo end = methodInfo.newLabel("endTryCatch");

        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo catchStart = methodInfo.newLabel("L2");

        // The handler covers the code between tryStart and tryEnd, so any such exception raised
        // while evaluating the argument or its string value lands at catchStart.
        generator.visitTryCatchBlock(tryStart,
                tryEnd,
                catchStart,
                "java/lang/UnsupportedOperationException");

        methodInfo.placeLabel(tryStart);

        compiler.compileToItem(arguments[0]);
        // The helper receives stringReturn as its branch target, so a null item bypasses the
        // getStringValueCS call.
        returnZeroLengthStringIfNull(arguments[0], generator, methodInfo, stringReturn, 0);
        generator.invokeInstanceMethod(Item.class, "getStringValueCS");

        methodInfo.placeLabel(stringReturn);

        // getStringValueCS leaves a CharSequence, so a String is produced only when the caller
        // needs one.
        if (required == String.class) {
            generator.invokeInstanceMethod(Object.class, "toString");
        }

        methodInfo.placeLabel(tryEnd);
        // Skips over the handler on the normal path.
        generator.goTo(end.label());


        // On entry the JVM has placed the caught exception on the stack, and the message builder
        // reads its message from there.
        methodInfo.placeLabel(catchStart);


        visitAnnotation(compiler, "CatchStringFn");

        throwXPathException(compiler, new MessageBuilder() {
            public void buildMessage() {
                generator.invokeInstanceMethod(UnsupportedOperationException.class, "getMessage");
            }
        }, "FOTY0014", (StringFn)expression, false);

        methodInfo.placeLabel(end);
    }

}
