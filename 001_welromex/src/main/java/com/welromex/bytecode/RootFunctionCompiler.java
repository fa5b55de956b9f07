/*
 * Generates code for root(): it evaluates the argument to a single item and replaces it with the
 * root of its tree via NodeInfo.getRoot, or leaves null when the argument is empty.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Root;
import net.sf.saxon.om.NodeInfo;

/**
 * Code generator to translate a call on the root() function; an empty argument gives an empty result.
 */

public class RootFunctionCompiler extends ToItemCompiler {

  @Override
  public void compileToItem(CompilerService compiler, Expression expression)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();
    GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

    Expression arg = ( (Root) expression).getArguments()[0];
    compiler.compileToItem(arg);
    visitLineNumber(compiler, ga, expression);
    LabelInfo end = methodInfo.newLabel("endRootF");
    LabelInfo notNull = methodInfo.newLabel("rootNotNull");
    // ifNonNull consumes the duplicate, so the original stays on the stack. On the null path it is
    // popped and an explicit null is pushed, so both branches reach endRootF with one value.
    ga.dup();
    ga.ifNonNull(notNull.label());
    ga.pop();
    ga.pushNull();
    ga.goTo(end);
    // else
    methodInfo.placeLabel(notNull);
    ga.checkClass(NodeInfo.class);
    ga.invokeInstanceMethod(NodeInfo.class, "getRoot");
    // end
    methodInfo.placeLabel(end);
  }
}
