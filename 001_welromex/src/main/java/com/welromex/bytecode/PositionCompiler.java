/*
 * Generates bytecode for the position() function as a primitive int, read from the position of the
 * dynamic context's current iterator and widened to long when a long is required; the item form is
 * delegated to the inherited compileItemFromInt.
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
import net.sf.saxon.functions.Position;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class PositionCompiler extends ToItemCompiler {

    /**
     * Compile code to evaluate the expression, where the required output type is a primitive type
     *
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) {
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "PositionCompiler-Int");
        visitLineNumber(compiler, generator, expression);

        Position pos = (Position)expression;
        // The absence check is emitted only when the expression reports that the context may be
        // undefined. The null test consumes the fetched context item, and a null item throws the
        // one XPDY0002 exception object built at compile time, shared by every run.
        if (pos.isContextPossiblyUndefined()) {
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getContextItem");

            LabelInfo lab = methodInfo.newLabel("lab");
            generator.ifNonNull(lab.label());
            final XPathException err = new XPathException("Context position is absent", "XPDY0002");
            err.setIsTypeError(false);
            err.setLocator(expression);
            allocateStatic(compiler, err);
            generator.throwException();
            methodInfo.placeLabel(lab);
        }
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getCurrentIterator");
        generator.invokeInstanceMethod(SequenceIterator.class, "position");

        // Any other required class receives the raw int; for long, the value is widened with an
        // int-to-long conversion.
        if (requiredClass == Long.TYPE) {
            generator.cast(Type.INT_TYPE, Type.LONG_TYPE);
        }
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromInt(compiler, expression);
    }
}
