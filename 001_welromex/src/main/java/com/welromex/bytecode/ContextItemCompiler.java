/*
 * Generates bytecode that leaves the runtime context item on the operand stack, taken from the
 * XPathContext, and adds a null check that raises an XPath error when the expression says the
 * context may be undefined.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.CurrentItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for context item expressions (.)
 */
public class ContextItemCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) {

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getContextItem");
        // The check is emitted only when the context may be undefined; otherwise the value from
        // getContextItem is left as is.
        boolean mayBeUndefined = ((ContextItemExpression) expression).isContextPossiblyUndefined();
        if (mayBeUndefined) {
            LabelInfo lab = methodInfo.newLabel("lab");
            // ifNonNull consumes the duplicate, so a non-null item remains on the stack as the
            // result.
            generator.dup();
            generator.ifNonNull(lab.label());
            // current() reports XTDE1360; a plain context item expression reports XPDY0002.
            if (expression instanceof CurrentItemExpression) {
                throwXPathException(compiler, "There is no context item for current()", "XTDE1360", expression, false);
            } else {
                throwXPathException(compiler, "There is no context item", "XPDY0002", expression, false);
            }
            methodInfo.placeLabel(lab);
        }

    }
}
