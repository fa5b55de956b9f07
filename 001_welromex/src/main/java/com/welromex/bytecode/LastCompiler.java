/*
 * Generates bytecode for last(), which reads the context size from the XPathContext as an int and
 * widens it to long when a long is required. When the expression says the context may be
 * undefined, the code first checks the context item and throws XPDY0002 if it is missing. Item
 * results reuse this primitive code through compileItemFromInt.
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
import net.sf.saxon.functions.Last;
import net.sf.saxon.trans.XPathException;

/**
 * Compiler for the Last function
 */
public class LastCompiler extends ToItemCompiler {

    public LastCompiler() {
    }

    @Override
    public void compileToPrimitive(CompilerService compiler,
                                   Expression expression,
                                   Class required,
                                   OnEmpty onEmpty) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        visitAnnotation(compiler, "Last");
        // The context-item check is generated only when the expression cannot rule out a missing
        // context, so otherwise the code is just the getLast call.
        if (((Last) expression).isContextPossiblyUndefined()) {
            // throw XPDY0002 at run time if there is no context item
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
            LabelInfo lab = methodInfo.newLabel("lab");
            generator.ifNonNull(lab.label());
            // The error and its locator are built once at compile time and pushed as a static
            // constant, so the generated code only throws it.
            XPathException err = new XPathException("The context for last() is absent", "XPDY0002");
            err.setIsTypeError(false);
            err.setLocator(expression);
            allocateStatic(compiler, err);
            generator.throwException();
            methodInfo.placeLabel(lab);
        }
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getLast");
        // getLast yields an int; for a long target it is widened with i2l, and any other required
        // type gets the int unchanged.
        if (required == long.class) {
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
        }
    }

    @Override
    public void compileToItem(CompilerService compiler,
                              Expression expression)
            throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }
}
