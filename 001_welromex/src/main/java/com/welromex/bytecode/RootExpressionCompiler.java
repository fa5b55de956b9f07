/*
 * Generates code that replaces the context item on the stack with the document node at the root of
 * its tree. Three runtime checks lead to distinct dynamic errors: an absent context item, a
 * context item that is not a node, and a node whose root is not a document. The absent-item check
 * is generated only when the expression reports the context may be undefined. The successful path
 * reaches the endRoot label with the document root on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;

/**
 * Code generator to translate a root expression ("/"): delivers the document node at the root
 * of the tree containing the context item, raising an error if there is none.
 */

public class RootExpressionCompiler extends ToItemCompiler {
  @Override
  public void compileToItem(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

    visitLineNumber(compiler, ga, expression);
    visitAnnotation(compiler, "RootExpressionCompiler");

    compiler.generateGetContext();
    ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
    LabelInfo end = methodInfo.newLabel("endRoot");
    LabelInfo notInstanceLab = methodInfo.newLabel("notInstanceLab");

    if (((RootExpression) expression).isContextPossiblyUndefined()) {
      LabelInfo notNull = methodInfo.newLabel("contextNotNull");
      // The null test consumes the duplicate, so the context item itself is kept for the later
      // checks.
      ga.dup();
      ga.ifNonNull(notNull.label());
      throwXPathException(compiler,
                          "Finding root of tree: the context item is absent",
                          "XPDY0002",
                          expression,
                          false);
      methodInfo.placeLabel(notNull);
    }
    ga.dup();
    // A non-node skips the getDocumentRoot call and goes to the XPTY0020 error.
    ga.ifNotInstance(NodeInfo.class, notInstanceLab);
    ga.checkClass(NodeInfo.class);
    ga.invokeInstanceMethod(NodeInfo.class, "getDocumentRoot");
    ga.dup();
    // A non-null root jumps to endRoot, while a null one falls into the XPDY0050 error.
    ga.ifNonNull(end.label());
    throwXPathException(compiler,
                        "The root of the tree containing the context item is not a document node",
                        "XPDY0050",
                        expression,
                        false);
    // else
    methodInfo.placeLabel(notInstanceLab);
    throwXPathException(compiler,
                        "Finding root of tree: the context item is not a node",
                        "XPTY0020",
                        expression,
                        true);
    // end
    methodInfo.placeLabel(end);
  }
}
