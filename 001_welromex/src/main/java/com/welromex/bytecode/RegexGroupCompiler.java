/*
 * Generates code that evaluates the group-number argument as an int and calls RegexGroup.getGroup
 * with it and the dynamic context, leaving getGroup's result on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.RegexGroup;

public class RegexGroupCompiler extends ToStringCompiler {

  @Override
  public void compileToPrimitive(CompilerService compiler, Expression expression,
                                 Class requiredClass,
                                 OnEmpty onEmpty)
  throws CannotCompileException {
    Generator ga = compiler.getCurrentGenerator();

    Expression number = ((RegexGroup) expression).getArguments()[0];
    // An empty group number is handled by OnEmpty.RETURN_NULL, and the context is pushed after the
    // int so the arguments match getGroup(int, XPathContext) in order.
    compiler.compileToPrimitive(number, int.class, OnEmpty.RETURN_NULL);
    compiler.generateGetContext();
    ga.invokeStaticMethod(RegexGroup.class,
                          "getGroup",
                          int.class,
                          XPathContext.class);
  }

}
